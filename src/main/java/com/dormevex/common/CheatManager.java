package com.dormevex.common;

import com.dormevex.engine.EngineFiles;
import com.dormevex.engine.NesEngine;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The cheat list of one ROM, kept in its cheat file one cheat a line: on/off, code and name,
 * separated by tabs.
 */
public class CheatManager {

    public static class Cheat {
        public boolean enabled;
        public String code;
        public String name;

        public Cheat(boolean enabled, String code, String name) {
            this.enabled = enabled;
            this.code = code;
            this.name = name;
        }

        @Override
        public String toString() {
            return name.isEmpty() ? code : name + " (" + code + ")";
        }
    }

    private final ArrayList<Cheat> cheats = new ArrayList<Cheat>();

    /** Empties the list and, when asked, takes every cheat out of the engine. */
    public void reset(boolean clearEngine) {
        cheats.clear();
        if (clearEngine) {
            NesEngine.clearCheats();
        }
    }

    /**
     * Reads the list of a ROM, given either the ROM's path or its cheat file, and with apply true
     * hands the enabled codes to the engine.
     */
    public void load(String path, boolean apply) {
        if (path == null) {
            return;
        }
        String file = path.endsWith(EngineFiles.CHEAT_EXTENSION) ? path : EngineFiles.getCheatFile(path);
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split("\t", 3);
                if (parts.length == 3) {
                    Cheat cheat = new Cheat("1".equals(parts[0]), parts[1], parts[2]);
                    cheats.add(cheat);
                    if (apply && cheat.enabled) {
                        NesEngine.addCheat(cheat.code);
                    }
                }
            }
        } catch (IOException e) {
            // No cheats for this ROM yet
        }
    }

    public void save(String romPath) throws IOException {
        try (PrintWriter out = new PrintWriter(new FileWriter(EngineFiles.getCheatFile(romPath)))) {
            for (Cheat cheat : cheats) {
                out.println((cheat.enabled ? "1" : "0") + "\t" + cheat.code + "\t" + cheat.name);
            }
        }
    }

    /** An empty code adds nothing. */
    public boolean add(String code, String name) {
        code = code.trim();
        if (code.isEmpty()) {
            return false;
        }
        cheats.add(new Cheat(true, code, name.trim().replace('\t', ' ').replace('\n', ' ')));
        return true;
    }

    public void remove(int index) {
        cheats.remove(index);
    }

    public int getCount() {
        return cheats.size();
    }

    public Cheat get(int index) {
        return cheats.get(index);
    }

    /** The list itself, for showing it. */
    public ArrayList<Cheat> getList() {
        return cheats;
    }
}
