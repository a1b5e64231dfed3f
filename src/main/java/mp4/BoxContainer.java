/*
 * Keeps an ordered list of Box children, sums their sizes and writes them to a channel in
 * insertion order. addBox swaps in an extended copy instead of changing the list, so a list taken
 * earlier from getBoxes does not change while it is iterated. Null boxes are ignored.
 */
package mp4;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

public abstract class BoxContainer {
    private List boxes = new ArrayList();

    public void addBox(Box box) {
        if (box != null) {
            List newBoxes = new ArrayList(getBoxes());
            newBoxes.add(box);
            this.boxes = newBoxes;
        }
    }

    public List getBoxes() {
        return boxes;
    }

    protected long getTotalSize() {
        long total = 0;
        for (int i = 0; i < getBoxes().size(); i++) {
            total += ((Box) boxes.get(i)).getSize();
        }
        return total;
    }

    /**
     * Writes follow the order of the addBox calls, so the output layout matches insertion order.
     */
    public final void writeBoxes(WritableByteChannel sink) throws IOException {
        for (Box box : (List<Box>) getBoxes()) {
            box.getBox(sink);
        }
    }

    @Override
    public String toString() {
        // Produces, for example, "Foo[a;b]" for two children, using each box's toString with ";"
        // between them.
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName());
        b.append("[");
        for (int i = 0; i < boxes.size(); i++) {
            if (i > 0) {
                b.append(";");
            }
            b.append(boxes.get(i));
        }
        b.append("]");
        return b.toString();
    }

}
