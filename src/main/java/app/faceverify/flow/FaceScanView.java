package app.faceverify.flow;

/** The scan screen's presenter as PelsafenActivity holds it. */
public interface FaceScanView {
}
