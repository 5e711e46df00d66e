package app.probe;

/** Gain correction that a probe model gives its parser. */
interface GainCurve {
}
