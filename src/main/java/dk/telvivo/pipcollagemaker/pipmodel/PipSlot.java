package dk.telvivo.pipcollagemaker.pipmodel;

/**
 * Where a template's photo slot sits, in units of the 710x710 base.
 */
public class PipSlot {

    public float left;
    public float top;

    public PipSlot(float left, float top) {
        this.left = left;
        this.top = top;
    }
}
