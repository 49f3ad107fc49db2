/**
 * The settings record (values and the two extra bytes, store "qsh1") and the game save (record 1
 * of store "qsh0").
 */
public class SaveData {

    MainCanvas canvas;
    /**
     * Settings: [0] is 1 once the tutorial has been shown.
     */
    byte[] values;
    byte extraFirst;
    byte extraSecond;
    /**
     * 2 while the game save is being written.
     */
    byte status;

    public SaveData(MainCanvas c) {
        canvas = c;
        values = new byte[1];
    }
}
