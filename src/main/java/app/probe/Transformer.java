/*
 * Contract for building ColorData from a color image, B-mode data and an index.
 */
package app.probe;

import app.dsc.BModeData;
import app.dsc.ColorData;

interface Transformer {
    public ColorData apply(ColorData img, BModeData data, int index);
}
