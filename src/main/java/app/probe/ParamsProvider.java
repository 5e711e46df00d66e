package app.probe;

/** Per-frame parameters that a probe model gives its parser. */
interface ParamsProvider {
}
