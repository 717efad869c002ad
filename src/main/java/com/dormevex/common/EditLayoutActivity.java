/*
 * Lets the user rearrange the on-screen game controls: LayoutView draws a grid and each
 * LayoutButton at the rect LayoutConfig holds for it. Touch events drag a button, snap it to the
 * grid on release and clamp it to the screen. Holding a long-pressable button still for the
 * long-press timeout opens a context menu whose choice sets that button's size step. The popup or
 * options menu toggles four control flags, picks a layout-wide button size, saves through persist,
 * or leaves without calling persist. The activity, LayoutView and LayoutButton share one
 * LayoutConfig, which onCreate creates and gives the display density before building the view.
 * Fullscreen and navigation-bar flags come from preferences and are reapplied when the window
 * regains focus or the system bars return.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.visualboy.advanced.nes.emulator.R;

public class EditLayoutActivity extends Activity {

	/**
	 * Shared by the activity and both inner classes, which read and edit button rectangles, sizes
	 * and flags through it, so it must exist before the LayoutView is constructed.
	 */
	private LayoutConfig layoutConfig = null;
	private LayoutView layoutView = null;
	private FrameLayout layoutContainer = null;
	/**
	 * A plain View with no drawable placed over the top-right corner; it takes taps that open the
	 * popup and serves as the popup's anchor. It stays null on TV, where showMenu never uses it.
	 */
	private View menuButton = null;
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	/**
	 * These values are only defaults handed to loadPreferences, which replaces them with the
	 * stored preferences.
	 */
	private boolean fullscreen = true;
	private boolean hideNavbar = true;
	/**
	 * Zero means not yet measured; updateScreenSize fills both on the first draw that still finds
	 * one of them zero.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadPreferences();
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_layout);
		layoutContainer = findViewById(R.id.FrameLayout_main);
		// The caller's Orientation extra overrides the portrait default and is applied before any
		// layout is built.
		orientation = getIntent().getIntExtra("Orientation", orientation);
		// The placeholder view is removed from layout only when DeviceUtils reports that this
		// device shows no ads.
		if (!DeviceUtils.showsAds(this)) {
			View ad = findViewById(R.id.adViewDummy);
			if (ad != null) {
				ad.setVisibility(View.GONE);
			}
		}
		setRequestedOrientation(orientation);
		layoutConfig = new LayoutConfig(this, 1);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Density is set before LayoutView is built because label buttons compute their text size
		// from it in their constructor.
		layoutConfig.setDensity(metrics.density);
		layoutView = new LayoutView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		layoutContainer.addView(layoutView, params);
		// Registering lets showButtonMenu open the per-button context menu through
		// openContextMenu.
		registerForContextMenu(layoutView);
		// 48 density-independent pixels; at density 2.0 this gives a 96 pixel square.
		int buttonSize = (int)(48 * metrics.density);
		if (!DeviceUtils.isTv(this)) {
			menuButton = new View(this);
			params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
			params.gravity = Gravity.RIGHT | Gravity.TOP;
			layoutContainer.addView(menuButton, params);
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMenu();
				}
			});
		}
		applyImmersiveMode();
		if (DeviceUtils.hasImmersiveMode()) {
			// Visibility 0 means the system bars have come back, so immersive mode is reapplied
			// when the user asked to hide the navigation bar.
			layoutContainer.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (hideNavbar) {
						if (visibility == 0) {
							applyImmersiveMode();
						}
					}
				}
			});
		}
	}

	/**
	 * Adds the fullscreen flag and, where DeviceUtils reports support, sticky hidden navigation.
	 * It is re-run on focus gain and on bar reappearance because the system can clear these flags.
	 */
	@SuppressLint("NewApi")
	private void applyImmersiveMode() {
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (hideNavbar && DeviceUtils.supportsImmersiveMode()) {
			layoutContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			applyImmersiveMode();
		}
	}

	private void loadPreferences() {
		fullscreen = PrefUtils.getBoolean(this, R.string.pref_key_other_fullscreen, fullscreen);
		hideNavbar = PrefUtils.getBoolean(this, R.string.pref_key_other_hide_navbar, hideNavbar);
	}

	@Override
	public void onBackPressed() {
		// override default behavior and just show the menu
		showMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared first so repeated calls on the same menu do not stack duplicate items.
		menu.clear();
		getMenuInflater().inflate(R.menu.editlayout, menu);
		// Each of the four toggles mirrors its current LayoutConfig flag as both check state and
		// checkbox icon.
		boolean enabled = layoutConfig.isVirtualPadEnabled();
		MenuItem item = menu.findItem(R.id.menu_editlayout_vpad_enabled);
		item.setCheckable(true);
		item.setChecked(enabled);
		item.setIcon(enabled ? android.R.drawable.checkbox_on_background
				: android.R.drawable.checkbox_off_background);
		enabled = layoutConfig.isQuickSaveEnabled();
		item = menu.findItem(R.id.menu_editlayout_qsave_enabled);
		item.setCheckable(true);
		item.setChecked(enabled);
		item.setIcon(enabled ? android.R.drawable.checkbox_on_background
				: android.R.drawable.checkbox_off_background);
		enabled = layoutConfig.isQuickLoadEnabled();
		item = menu.findItem(R.id.menu_editlayout_qload_enabled);
		item.setCheckable(true);
		item.setChecked(enabled);
		item.setIcon(enabled ? android.R.drawable.checkbox_on_background
				: android.R.drawable.checkbox_off_background);
		enabled = layoutConfig.isFastForwardEnabled();
		item = menu.findItem(R.id.menu_editlayout_ff_enabled);
		item.setCheckable(true);
		item.setChecked(enabled);
		item.setIcon(enabled ? android.R.drawable.checkbox_on_background
				: android.R.drawable.checkbox_off_background);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for any id, handled or not.
		switch (item.getItemId()) {
		case R.id.menu_editlayout_cancel:
			// Cancel finishes without calling persist.
			finish();
			break;
		case R.id.menu_editlayout_reset:
			confirmReset();
			break;
		case R.id.menu_editlayout_save:
			saveLayout();
			break;
		case R.id.menu_editlayout_vpad_enabled:
			toggleVirtualPad();
			break;
		case R.id.menu_editlayout_qsave_enabled:
			toggleQuickSave();
			break;
		case R.id.menu_editlayout_qload_enabled:
			toggleQuickLoad();
			break;
		case R.id.menu_editlayout_ff_enabled:
			toggleFastForward();
			break;
		}
		return true;
	}

	@SuppressLint("NewApi")
	private void showMenu() {
		// menuButton is null on TV, so no PopupMenu can be anchored; the call saves and leaves
		// instead.
		if (DeviceUtils.isTv(this)) {
			new SaveLayoutTask().execute();
			return;
		}
		PopupMenu menu = new PopupMenu(this, menuButton);
		// Reusing the options-menu code gives the popup the same items and check marks, and its
		// clicks go to the same handler.
		onPrepareOptionsMenu(menu.getMenu());
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		menu.show();
	}

	private void showSizeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_editlayout_reset);
		// Size steps index-matched to the item labels below; 0 is normal.
		final int[] values = { -2, -1, 0, 1, 2 };
		String[] items = new String[values.length];
		items[0] = getString(R.string.menu_editlayout_button_smallest);
		items[1] = getString(R.string.menu_editlayout_button_small);
		items[2] = getString(R.string.menu_editlayout_button_normal);
		items[3] = getString(R.string.menu_editlayout_button_large);
		items[4] = getString(R.string.menu_editlayout_button_largest);
		// Defaults to index 2, normal, when the current size is not one of the values; for example
		// a size of 1 preselects index 3, large.
		int size = 2;
		for (int i = 0; i < values.length; i++) {
			if (layoutConfig.getButtonSize() == values[i]) {
				size = i;
				break;
			}
		}
		builder.setTitle(R.string.menu_editlayout_button_title);
		builder.setSingleChoiceItems(items, size, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passes the chosen step to LayoutConfig, redraws, and closes the dialog at once
				// without waiting for the OK button.
				layoutConfig.setButtonSize(EditLayoutActivity.this, values[which]);
				layoutView.invalidate();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.button_cancel), null);
		builder.show();
	}

	private void toggleVirtualPad() {
		// Flips the flag and invalidates so the view redraws with the new setting; the other three
		// toggles follow the same pattern.
		layoutConfig.setVirtualPadEnabled(!layoutConfig.isVirtualPadEnabled());
		layoutView.invalidate();
	}

	private void toggleQuickSave() {
		layoutConfig.setQuickSaveEnabled(!layoutConfig.isQuickSaveEnabled());
		layoutView.invalidate();
	}

	private void toggleQuickLoad() {
		layoutConfig.setQuickLoadEnabled(!layoutConfig.isQuickLoadEnabled());
		layoutView.invalidate();
	}

	private void toggleFastForward() {
		layoutConfig.setFastForwardEnabled(!layoutConfig.isFastForwardEnabled());
		layoutView.invalidate();
	}

	private void confirmReset() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_editlayout_reset);
		builder.setMessage(R.string.msg_editlayout_reset);
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming only opens the size picker; the layout changes when a size is
						// chosen there.
						showSizeDialog();
					}
				});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	private void saveLayout() {
		// The only place the edited layout is persisted before finishing.
		layoutView.persistLayout();
		finish();
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	// The button menu is inflated only while a long press has set contextButton; otherwise the
    	// menu stays as the superclass left it.
    	if (layoutView.contextButton != null) {
    		menu.clear();
    		MenuInflater inflater = getMenuInflater();
    		inflater.inflate(R.menu.editlayout_button, menu);
    		menu.setHeaderTitle(R.string.menu_editlayout_button_title);
    	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	if (layoutView.contextButton == null) {
    		return true;
    	}
    	// Normal, and any unmatched id, maps to step 0.
    	int sizeStep = 0;
    	switch (item.getItemId()) {
    	case R.id.menu_editlayout_button_smallest:
    		sizeStep = -2;
    		break;
    	case R.id.menu_editlayout_button_small:
    		sizeStep = -1;
    		break;
    	case R.id.menu_editlayout_button_large:
    		sizeStep = 1;
    		break;
    	case R.id.menu_editlayout_button_largest:
    		sizeStep = 2;
    		break;
    	}
    	layoutView.contextButton.setSizeStep(sizeStep);
		// Cleared after use so the next context menu needs a fresh long press.
		layoutView.contextButton = null;
		layoutView.invalidate();
    	return true;
    }

	/**
	 * On TV, where there is no menu button, the menu and back keys keep the layout and leave.
	 */
	private class SaveLayoutTask {
		private void execute() {
			saveLayout();
		}
	}

	private class LayoutView extends View {

		/**
		 * Sixteen slots fit exactly the largest set the constructor can add: five base buttons,
		 * the shoulder pair, A+B, X and Y, Y+B, three quick buttons, menu and screen. Slots left
		 * null when features are absent are skipped in every loop.
		 */
		private LayoutButton[] buttons = new LayoutButton[16];
		private LayoutButton menuButton = null;
		private LayoutButton screenButton = null;
		private int lastTouchX = 0;
		private int lastTouchY = 0;
		private LayoutButton draggedButton = null;
		private Paint linePaint = new Paint();
		/**
		 * True while a long press on the dragged button may still open its menu; movement past the
		 * slop, a step blocked by the menu button, or the menu opening clears it.
		 */
		private boolean longPressPending = true;
		/**
		 * The button's rect at touch down, copied so later moves don't change it; used for the
		 * slop check and restored when the menu opens.
		 */
		private Rect pressStartRect = null;
		private Handler handler = new Handler();
		/**
		 * Button chosen by long press, read by the activity's context-menu callbacks.
		 */
		private LayoutButton contextButton = null;

		private LayoutView(Context context) {
			super(context);
			linePaint.setColor(Color.DKGRAY);
			linePaint.setAlpha(96);
			int buttonIndex = 0;
			// The last two flags decide whether the button can be grabbed (outlined) and whether a
			// long press opens its size menu; the order of creation sets both drawing and touch
			// priority.
			buttons[buttonIndex++] = new LayoutButton(context, ControlLayout.BUTTON_DPAD,
					R.drawable.dpad, R.drawable.dpad2, true, true, true);
			buttons[buttonIndex++] = new LayoutButton(context, ControlLayout.BUTTON_A,
					R.drawable.a_button, R.drawable.a_button2, true, true, true);
			buttons[buttonIndex++] = new LayoutButton(context, ControlLayout.BUTTON_B,
					R.drawable.b_button, R.drawable.b_button2, true, true, true);
			buttons[buttonIndex++] = new LayoutButton(context, ControlLayout.BUTTON_START,
					R.drawable.start, R.drawable.start2, true, true, true);
			buttons[buttonIndex++] = new LayoutButton(context, ControlLayout.BUTTON_SELECT,
					R.drawable.select, R.drawable.select2, true, true, true);
			if (layoutConfig.hasShoulderButtons()) {
				buttons[buttonIndex++] = new LayoutButton(context, ControlLayout.BUTTON_L,
						R.drawable.l_button, R.drawable.l_button2, true, true, true);
				buttons[buttonIndex++] = new LayoutButton(context, ControlLayout.BUTTON_R,
						R.drawable.r_button, R.drawable.r_button2, true, true, true);
			}
			if (layoutConfig.hasAbButton()) {
				// A+B button
				buttons[buttonIndex++] = new LayoutButton(ControlLayout.BUTTON_AB, Color.GRAY,
						getString(R.string.msg_editlayout_ab), true, false, false);
			}
			if (layoutConfig.hasXyButtons()) {
				// X and Y buttons
				buttons[buttonIndex++] = new LayoutButton(context, ControlLayout.BUTTON_X,
						R.drawable.x_button, R.drawable.x_button2, true, true, true);
				buttons[buttonIndex++] = new LayoutButton(context, ControlLayout.BUTTON_Y,
						R.drawable.y_button, R.drawable.y_button2, true, true, true);
			}
			if (layoutConfig.hasYbButton()) {
				// Y+B button
				buttons[buttonIndex++] = new LayoutButton(ControlLayout.BUTTON_YB, Color.GRAY,
						getString(R.string.msg_editlayout_yb), true, false, false);
			}
			buttons[buttonIndex++] = new LayoutButton(context, ControlLayout.BUTTON_QUICK_SAVE,
					R.drawable.save_button, 0, true, true, true);
			buttons[buttonIndex++] = new LayoutButton(context, ControlLayout.BUTTON_QUICK_LOAD,
					R.drawable.load_button, 0, true, true, true);
			buttons[buttonIndex++] = new LayoutButton(context, ControlLayout.BUTTON_FAST_FORWARD,
					R.drawable.ff_button, 0, true, true, true);
			if (!DeviceUtils.isTv(context)) {
				menuButton = new LayoutButton(context, ControlLayout.BUTTON_MENU,
						R.drawable.menu, R.drawable.menu2, true, false, false);
				buttons[buttonIndex++] = menuButton;
			}
			// The game screen area can be dragged but has no size menu.
			screenButton = new LayoutButton(ControlLayout.BUTTON_GAMESCREEN, Color.CYAN,
					getString(R.string.msg_editlayout_screen), true, true, false);
			buttons[buttonIndex++] = screenButton;
		}

		private void persistLayout() {
			layoutConfig.persist(EditLayoutActivity.this);
		}

		private void updateScreenSize() {
			// Runs from onDraw because the container only has a size after layout; if either value
			// is still zero the check repeats on the next draw.
			if (screenWidth == 0 || screenHeight == 0) {
				screenWidth = layoutContainer.getWidth();
				screenHeight = layoutContainer.getHeight();
				layoutConfig.setScreenSize(EditLayoutActivity.this, screenWidth, screenHeight);
			}
		}

		private void drawGrid(Canvas canvas) {
			int size = layoutConfig.getGridSize();
			int width = layoutConfig.getScreenWidth();
			int height = layoutConfig.getScreenHeight();
			// With width 1080 and grid size 60 this draws 18 vertical lines at x = 0 through 1020.
			int horizontalCount = width / size;
			int verticalCount = height / size;
			for (int i = 0; i < horizontalCount; i++) {
				canvas.drawLine(size * i, 0, size * i, height, linePaint);
			}
			for (int i = 0; i < verticalCount; i++) {
				canvas.drawLine(0, size * i, width, size * i, linePaint);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			updateScreenSize();
			drawGrid(canvas);
			for (int i = buttons.length - 1; i >= 0; i--) {
				if (buttons[i] != null) {
					// drawn in reverse order, so earlier buttons end up on top
					buttons[i].draw(canvas);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Masking drops the pointer index bits; other actions are ignored but still consumed.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				startDrag((int)event.getX(), (int)event.getY());
				break;
			case MotionEvent.ACTION_UP:
				endDrag((int)event.getX(), (int)event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				moveDrag((int)event.getX(), (int)event.getY());
				break;
			}
			return true;
		}

		private void startDrag(int x, int y) {
			// One drag at a time; a second down while a button is held is ignored.
			if (draggedButton != null) {
				return;
			}
			// Searching from index 0 picks the button drawn on top where buttons overlap.
			for (int i = 0; i < buttons.length; i++) {
				if (buttons[i] != null && buttons[i].outlined && buttons[i].containsPoint(x, y)) {
					lastTouchX = x;
					lastTouchY = y;
					draggedButton = buttons[i];
					draggedButton.pressed = true;
					// Cleared first so buttons that can't be long-pressed never reach
					// showButtonMenu with the flag set.
					longPressPending = false;
					if (draggedButton.longPressable) {
						longPressPending = true;
						pressStartRect = new Rect(draggedButton.getRect());
						// Fires after the system long-press timeout; showButtonMenu checks
						// longPressPending and draggedButton itself, so a moved or released button
						// does not open the menu.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showButtonMenu();
							}
						}, ViewConfiguration.getLongPressTimeout());
					}
					invalidate();
					break;
				}
			}
		}

		private void moveDrag(int x, int y) {
			if (draggedButton == null) {
				return;
			}
			Rect rect = draggedButton.getRect();
			if (rect != null) {
				// Deltas come from the previous touch event, not the down point, so each event
				// shifts the rect by its own step.
				int deltaX = x - lastTouchX;
				int deltaY = y - lastTouchY;
				lastTouchX = x;
				// Updated before the menu-button check, so a blocked step is dropped rather than
				// applied later.
				lastTouchY = y;
				// don't allow dragging over menu button
				if (menuButton != null && draggedButton != screenButton
						&& menuButton.getRect().intersects(rect.left + deltaX,
						rect.top + deltaY, rect.right + deltaX,
						rect.bottom + deltaY)) {
					// A blocked step also cancels the pending long press.
					longPressPending = false;
					return;
				}
				// The Rect from getRect is edited directly; nothing is written back to
				// layoutConfig afterwards.
				rect.left += deltaX;
				rect.right += deltaX;
				rect.top += deltaY;
				rect.bottom += deltaY;
				ControlLayout.clampToBounds(layoutConfig.getScreenWidth(),
						layoutConfig.getScreenHeight(), rect);
				// Moving A or B re-runs snapAbButton so the A+B button follows them.
				if (layoutConfig.hasAbButton() && (draggedButton.buttonId == ControlLayout.BUTTON_A
						|| draggedButton.buttonId == ControlLayout.BUTTON_B)) {
					layoutConfig.snapAbButton();
				}
				if (layoutConfig.hasYbButton() && (draggedButton.buttonId == ControlLayout.BUTTON_Y
						|| draggedButton.buttonId == ControlLayout.BUTTON_B)) {
					layoutConfig.snapYbButton();
				}
				if (longPressPending) {
					// Half a grid cell: with grid 40 the slop is 20, so moving 21 pixels from the
					// start rect cancels the menu.
					int slop = layoutConfig.getGridSize() / 2;
					if (Math.abs(rect.left - pressStartRect.left) > slop
							|| Math.abs(rect.top - pressStartRect.top) > slop) {
						longPressPending = false;
					}
				}
				invalidate();
			}
		}
		
		private void endDrag(int x, int y) {
			if (draggedButton == null) {
				return;
			}
			Rect rect = draggedButton.getRect();
			if (rect != null) {
				int deltaX = x - lastTouchX;
				int deltaY = y - lastTouchY;
				rect.left += deltaX;
				rect.right += deltaX;
				rect.top += deltaY;
				rect.bottom += deltaY;
				// The final delta is applied, then the rect is snapped to the grid for its type
				// and clamped afterwards, so snapping can't leave it off screen.
				ControlLayout.snapToGridByType(rect, layoutConfig.getGridSize(), draggedButton.buttonId);
				ControlLayout.clampToBounds(layoutConfig.getScreenWidth(),
						layoutConfig.getScreenHeight(), rect);
				if (layoutConfig.hasAbButton() && (draggedButton.buttonId == ControlLayout.BUTTON_A
						|| draggedButton.buttonId == ControlLayout.BUTTON_B)) {
					layoutConfig.snapAbButton();
				}
				if (layoutConfig.hasYbButton() && (draggedButton.buttonId == ControlLayout.BUTTON_Y
						|| draggedButton.buttonId == ControlLayout.BUTTON_B)) {
					layoutConfig.snapYbButton();
				}
				// Clearing both ends the drag so the next touch can start a new one.
				draggedButton.pressed = false;
				draggedButton = null;
				invalidate();
			}
		}

		private void showButtonMenu() {
			// Guards the delayed callback: it does nothing once the finger moved past the slop or
			// lifted.
			if (!longPressPending || draggedButton == null) {
				return;
			}
			Rect rect = draggedButton.getRect();
			if (rect != null) {
	        	contextButton = draggedButton;
				longPressPending = false;
				// Restores the start position, undoing any small movement within the slop.
				rect.left = pressStartRect.left;
				rect.top = pressStartRect.top;
				rect.right = pressStartRect.right;
				rect.bottom = pressStartRect.bottom;
		    	draggedButton.pressed = false;
				draggedButton = null;
				invalidate();
		    	// onCreateContextMenu sees contextButton set and inflates the size menu.
		    	openContextMenu(this);
			}
		}

	}

	private class LayoutButton {

		private boolean pressed = false;
		private Bitmap normalBitmap = null;
		private Bitmap pressedBitmap = null;
		private Rect bitmapSrc = null;
		private int buttonId = 0;
		private Paint bitmapPaint = new Paint();
		private Paint textPaint = new Paint();
		private Paint outlinePaint = new Paint();
		private Paint fillPaint = new Paint();
		private boolean outlined = true;
		private boolean longPressable = true;
		private String label = "";
		/**
		 * Vertical offset from the rect centre to the text baseline that centres the label.
		 */
		private int textBaseline = 0;

		private LayoutButton(Context context, int id, int drawable, int pressedDrawable,
				boolean translucent, boolean canBeOutlined, boolean canBeLongPressed) {
			buttonId = id;
			outlined = canBeOutlined;
			longPressable = canBeLongPressed;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Disabling density scaling keeps bitmaps at their stored pixel size; they are
			// stretched into the button rect when drawn.
			options.inScaled = false;
			Resources res = context.getResources();
			if (drawable != 0) {
				normalBitmap = BitmapFactory.decodeResource(res, drawable, options);
				// Source rect covering the whole bitmap.
				bitmapSrc = new Rect(0, 0, normalBitmap.getWidth(), normalBitmap.getHeight());
			}
			// Buttons given 0 keep a null pressed bitmap and draw the normal image even while
			// held.
			if (pressedDrawable != 0) {
				pressedBitmap = BitmapFactory.decodeResource(res, pressedDrawable, options);
			}
			bitmapPaint.setAntiAlias(true);
			outlinePaint.setColor(Color.BLUE);
			if (translucent) {
				// 153 of 255 is 60 percent opacity.
				outlinePaint.setAlpha(153);
			}
		}

		private LayoutButton(int id, int color, String text,
				boolean translucent, boolean canBeOutlined, boolean canBeLongPressed) {
			buttonId = id;
			outlined = canBeOutlined;
			longPressable = canBeLongPressed;
			label = text;
			fillPaint.setColor(color);
			textPaint.setColor(Color.BLUE);
			outlinePaint.setColor(Color.BLUE);
			textPaint.setTextSize(layoutConfig.getDensity() * 14);
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Align.CENTER);
			if (translucent) {
				fillPaint.setAlpha(153);
				outlinePaint.setAlpha(153);
				textPaint.setAlpha(153);
			}
			FontMetrics metrics = textPaint.getFontMetrics();
			// ascent is negative, so for ascent -30 and descent 8 this gives 11; drawing at
			// centreY + 11 puts the text's middle on the rect's centre.
			textBaseline = (int)(-(metrics.ascent + metrics.descent) / 2);
		}

		private boolean containsPoint(int x, int y) {
			Rect rect = getRect();
			return (rect == null ? false : rect.contains(x, y));
		}

		private void draw(Canvas canvas) {
			Rect rect = layoutConfig.getButtonRect(buttonId);
			// Buttons with no rect, an empty rect, or marked hidden by layoutConfig are not drawn.
			if (rect != null && !rect.isEmpty() && layoutConfig.isButtonVisible(buttonId)) {
				// Without a bitmap the button is a filled rectangle with its centred label.
				if (normalBitmap == null) {
					canvas.drawRect(rect, fillPaint);
					canvas.drawText(label, rect.centerX(), rect.centerY() + textBaseline, textPaint);
				} else if (pressedBitmap != null) {
					canvas.drawBitmap((pressed ? pressedBitmap : normalBitmap), bitmapSrc,
							rect, bitmapPaint);
				} else {
					canvas.drawBitmap(normalBitmap, bitmapSrc, rect, bitmapPaint);
				}
				if (outlined) {
					// A red outline marks the button being dragged.
					outlinePaint.setColor(pressed ? Color.RED : Color.BLUE);
					canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, outlinePaint);
					canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, outlinePaint);
					canvas.drawLine(rect.right, rect.bottom, rect.right, rect.top, outlinePaint);
					canvas.drawLine(rect.right, rect.top, rect.left, rect.top, outlinePaint);
				}
			}
		}

		private Rect getRect() {
			return layoutConfig.getButtonRect(buttonId);
		}

		/**
		 * Forwards the per-button step chosen in the context menu to layoutConfig.
		 */
		private void setSizeStep(int step) {
			layoutConfig.setButtonSizeStep(buttonId, step);
		}

	}

}
