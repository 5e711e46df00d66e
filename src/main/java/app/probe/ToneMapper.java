/*
 * Package-private interface with one method taking a float and a level count, returning an int.
 */
package app.probe;

interface ToneMapper {
    int toLevelIndex(float intensity, int levelCount);
}
