package com.dormevex.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * STAND-IN for the native NES emulator core, which can't be had here and would outgrow all of its
 * callers. It reads the iNES file it is given (a file without the iNES header is refused) but runs a
 * toy machine instead of a 6502 and a PPU: each player's square moves with the d-pad, A colours it
 * and B enlarges it, over stripes taken from the ROM's bytes that scroll one line a frame. RAM holds
 * the squares (player 1 at 0x00-0x02, player 2 at 0x04-0x06: x, y, buttons), so cheats
 * (address:value written every frame) and states change what is drawn. Each frame also writes a
 * square-wave tone whose pitch follows player 1's x.
 *
 * Keys: player 1 A, B, Select, Start, Up, Down, Left, Right in bits 0-7; player 2 A, B in bits 8-9,
 * Up, Down, Left, Right in bits 12-15 and Select, Start in bits 16-17.
 * Video: 256x240 pixels, each an ARGB int in native byte order. Sound: 735 16-bit mono samples at
 * 44100 Hz, little-endian.
 */
public class NesEngine {

    private static final int WIDTH = 256;
    private static final int HEIGHT = 240;
    private static final int SAMPLES = 735;

    private static final int STATE_MAGIC = 0x4e535431;
    private static final int[] PALETTE = {
        0x202020, 0x3050a0, 0x208040, 0x806020, 0x604080, 0x2a7a7a, 0x705050, 0x505070
    };

    private static boolean opened = false;
    private static String romName = null;
    private static int romCrc = 0;
    private static byte[] romData = null;
    private static boolean battery = false;
    private static String saveRamPath = null;
    private static final byte[] ram = new byte[0x800];
    private static final byte[] saveRam = new byte[0x2000];
    private static int frame = 0;
    private static int phase = 0;
    private static final List<int[]> cheats = new ArrayList<int[]>();
    private static Thread emulationThread = null;

    public static synchronized boolean open(String path, String stateDir) {
        close();
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return false;
        }
        if (data.length <= 16 || data[0] != 'N' || data[1] != 'E' || data[2] != 'S' || data[3] != 0x1a) {
            return false;
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        romCrc = (int) crc.getValue();
        String name = new File(path).getName();
        romName = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        romData = new byte[data.length - 16];
        System.arraycopy(data, 16, romData, 0, romData.length);
        battery = (data[6] & 2) != 0;
        saveRamPath = stateDir + "/" + romName + ".sav";
        java.util.Arrays.fill(saveRam, (byte) 0);
        if (battery) {
            try (FileInputStream in = new FileInputStream(saveRamPath)) {
                in.read(saveRam);
            } catch (IOException e) {
                // No save RAM yet
            }
        }
        opened = true;
        reset();
        return true;
    }

    public static synchronized void close() {
        if (opened) {
            flushSaveRAM();
        }
        opened = false;
        cheats.clear();
    }

    public static synchronized boolean isOpened() {
        return opened;
    }

    public static String getROMName() {
        return romName;
    }

    public static int getROMCRC() {
        return romCrc;
    }

    public static int getBitmapWidth(int mode) {
        return WIDTH;
    }

    public static int getBitmapHeight(int mode) {
        return HEIGHT;
    }

    public static synchronized void reset() {
        java.util.Arrays.fill(ram, (byte) 0);
        ram[0x00] = 64;
        ram[0x01] = 112;
        ram[0x04] = (byte) 176;
        ram[0x05] = 112;
        frame = 0;
        phase = 0;
    }

    public static void setEmulationThread() {
        emulationThread = Thread.currentThread();
    }

    public static synchronized void flushSaveRAM() {
        if (opened && battery) {
            try (FileOutputStream out = new FileOutputStream(saveRamPath)) {
                out.write(saveRam);
            } catch (IOException e) {
                // Kept in memory until the next flush
            }
        }
    }

    /** A cheat is "AAAA:VV" in hex: the RAM address and the value written there every frame. */
    public static synchronized boolean addCheat(String code) {
        String[] parts = code.trim().split(":");
        try {
            int address = Integer.parseInt(parts[0], 16);
            int value = Integer.parseInt(parts[1], 16);
            if (parts.length != 2 || address < 0 || address >= ram.length || value < 0 || value > 0xff) {
                return false;
            }
            cheats.add(new int[] { address, value });
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static synchronized void clearCheats() {
        cheats.clear();
    }

    public static synchronized boolean saveState(String path) {
        if (!opened) {
            return false;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeInt(STATE_MAGIC);
            out.writeInt(romCrc);
            out.writeInt(frame);
            out.writeInt(phase);
            out.write(ram);
            out.write(saveRam);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized boolean loadState(String path) {
        if (!opened) {
            return false;
        }
        byte[] newRam = new byte[ram.length];
        byte[] newSaveRam = new byte[saveRam.length];
        int newFrame;
        int newPhase;
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            if (in.readInt() != STATE_MAGIC || in.readInt() != romCrc) {
                return false;
            }
            newFrame = in.readInt();
            newPhase = in.readInt();
            in.readFully(newRam);
            in.readFully(newSaveRam);
        } catch (IOException e) {
            return false;
        }
        frame = newFrame;
        phase = newPhase;
        System.arraycopy(newRam, 0, ram, 0, ram.length);
        System.arraycopy(newSaveRam, 0, saveRam, 0, saveRam.length);
        return true;
    }

    public static int doFrameDirect(int keys, ByteBuffer video, byte[] sound, int soundPos) {
        return doFrameDirect2(keys, video, sound == null ? null : ByteBuffer.wrap(sound), soundPos);
    }

    /** Returns -1 with no ROM open, else bit 0 when a picture and bit 1 when sound was written. */
    public static synchronized int doFrameDirect2(int keys, ByteBuffer video, ByteBuffer sound, int soundPos) {
        if (!opened) {
            return -1;
        }
        movePlayer(0x00, keys & 0xff);
        movePlayer(0x04, ((keys >> 8) & 0x03) | ((keys >> 14) & 0x0c) | ((keys >> 8) & 0xf0));
        for (int[] cheat : cheats) {
            ram[cheat[0]] = (byte) cheat[1];
        }
        frame++;
        int result = 0;
        if (video != null) {
            render(video.duplicate().clear().order(ByteOrder.nativeOrder()).asIntBuffer());
            result |= 1;
        }
        if (sound != null) {
            int period = 44100 / (110 + (ram[0x00] & 0xff) * 2);
            sound.order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < SAMPLES; i++) {
                phase = (phase + 1) % period;
                sound.putShort(soundPos + i * 2, (short) (phase < period / 2 ? 2000 : -2000));
            }
            result |= 2;
        }
        return result;
    }

    private static void movePlayer(int base, int pad) {
        int x = ram[base] & 0xff;
        int y = ram[base + 1] & 0xff;
        if ((pad & 0x10) != 0) y = (y + HEIGHT - 2) % HEIGHT;
        if ((pad & 0x20) != 0) y = (y + 2) % HEIGHT;
        if ((pad & 0x40) != 0) x = (x + WIDTH - 2) % WIDTH;
        if ((pad & 0x80) != 0) x = (x + 2) % WIDTH;
        ram[base] = (byte) x;
        ram[base + 1] = (byte) y;
        ram[base + 2] = (byte) pad;
    }

    private static void render(IntBuffer out) {
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int b = romData.length == 0 ? 0 : romData[(((y + frame) % HEIGHT) * 8 + x / 32) % romData.length];
                out.put(y * WIDTH + x, argb(PALETTE[b & 7]));
            }
        }
        drawPlayer(out, 0x00, 0xe02020, 0xffe000);
        drawPlayer(out, 0x04, 0x2040ff, 0x20ffff);
    }

    private static void drawPlayer(IntBuffer out, int base, int color, int colorA) {
        int pad = ram[base + 2];
        int size = (pad & 0x02) != 0 ? 24 : 16;
        int c = argb((pad & 0x01) != 0 ? colorA : color);
        for (int dy = 0; dy < size; dy++) {
            for (int dx = 0; dx < size; dx++) {
                int x = ((ram[base] & 0xff) + dx) % WIDTH;
                int y = ((ram[base + 1] & 0xff) + dy) % HEIGHT;
                out.put(y * WIDTH + x, c);
            }
        }
    }

    private static int argb(int rgb) {
        return 0xff000000 | rgb;
    }
}
