package dk.telvivo.pipcollagemaker.pipconfig;

import dk.telvivo.pipcollagemaker.pipmodel.PipSlot;

import java.util.HashMap;

/**
 * The slot positions of each template in assets/Photo.zip: slot 0 is where mask s1.png sits and
 * slot 1 where s2.png sits, on the 710x710 base.
 */
public class PipConfigs {

    public HashMap<Integer, HashMap<Integer, PipSlot>> slotsByPip = new HashMap<>();

    public PipConfigs() {
        addPip(0, new PipSlot(45, 145), new PipSlot(385, 215));
        addPip(1, new PipSlot(30, 30), new PipSlot(360, 360));
    }

    private void addPip(int index, PipSlot first, PipSlot second) {
        HashMap<Integer, PipSlot> slots = new HashMap<>();
        slots.put(0, first);
        slots.put(1, second);
        slotsByPip.put(index, slots);
    }
}
