/*
 * The ten best scores with their names, best first, kept in the record store "scores".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ScoreTable {
    /**
     * A row's name is null until a score fills it.
     */
    String[] names = new String[10];
    int[] scores = new int[10];

    /**
     * Reads the stored table; with none stored every row stays empty.
     */
    public ScoreTable() {
        byte[] data = GameManager.readRecord("scores");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < names.length; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Puts the score above the first lower one or into the first empty row; the last row drops
     * out. A score no better than every row of a full table is not entered.
     */
    public void addScore(String name, int score) {
        for (int i = 0; i < scores.length; i++) {
            if (names[i] == null || score > scores[i]) {
                for (int j = scores.length - 1; j > i; j--) {
                    names[j] = names[j - 1];
                    scores[j] = scores[j - 1];
                }
                names[i] = name;
                scores[i] = score;
                return;
            }
        }
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < names.length; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            GameManager.writeRecord("scores", bytes.toByteArray());
        } catch (Exception ignored) {
        }
    }
}
