import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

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

    /**
     * Writes the hero's progress: 1 (a usable save), coins, the skills on keys 1 and 3, the bag and
     * the known skills.
     */
    void saveGame(GameConfig g) {
        status = 2;
        try {
            Hero p = canvas.battleScene.player;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(1);
            out.writeInt(g.coins);
            out.write(p.pendingItems);
            out.writeByte(g.bagCount);
            out.write(g.bag, 0, g.bagCount);
            out.writeByte(g.knownSkills.length);
            out.write(g.knownSkills);
            canvas.saveSlot(1, bytes.toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        status = 0;
    }

    void loadGame(GameConfig g) {
        try {
            Hero p = canvas.battleScene.player;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(canvas.loadSlot(1)));
            in.readByte();
            g.coins = in.readInt();
            in.readFully(p.pendingItems);
            g.bagCount = in.readByte();
            in.readFully(g.bag, 0, g.bagCount);
            g.knownSkills = new byte[in.readByte()];
            in.readFully(g.knownSkills);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
