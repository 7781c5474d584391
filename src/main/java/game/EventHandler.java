/*
 * Lists four calls; GameScreen implements them over its 565-byte record buffer.
 */
package game;

/** Save record handling used by the game screen. */
public interface EventHandler {
    void reset();

    void save(int mode);

    void load(int slot);

    void init();
}
