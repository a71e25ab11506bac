package app.sequence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an SFZ text and reports it to a SequenceListener. &lt;group&gt; starts a track and
 * &lt;region&gt; an event; opcodes under any other header are skipped, as are unknown opcodes.
 * Opcodes: sample (setSample), group_label and region_label (setLabel), key (setKey), lokey
 * (setLoKey), hikey (setHiKey), pitch_keycenter (setPitch), lovel (setLoVel), hivel (setHiVel),
 * group (setGroup), off_by (setOffBy), pad (setPad, the pad index) and mode (setMode, the kit
 * kind). Text after // goes to setComment. Key values may be note names, with c4 = 60.
 */
public class SequenceParser {

    // A value runs up to the next opcode, the next header or the end of the line, so sample paths
    // may contain spaces.
    private static final Pattern TOKEN =
            Pattern.compile("\\s*(?:<(\\w+)>|(\\w+)=(.*?)(?=\\s+\\w+=|\\s*<|$))");

    private SequenceListener listener;
    private boolean inBlock;

    public void setListener(SequenceListener listener) {
        this.listener = listener;
    }

    public void read(InputStream stream) throws IOException, SequenceParseException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        inBlock = false;
        String line;
        int number = 0;
        while ((line = reader.readLine()) != null) {
            number++;
            int comment = line.indexOf("//");
            if (comment >= 0) {
                listener.setComment(line.substring(comment + 2).trim());
                line = line.substring(0, comment);
            }
            Matcher m = TOKEN.matcher(line);
            int pos = 0;
            while (!line.substring(pos).trim().isEmpty()) {
                m.region(pos, line.length());
                if (!m.lookingAt()) {
                    throw new SequenceParseException(
                            "line " + number + ": " + line.substring(pos).trim());
                }
                if (m.group(1) != null) {
                    header(m.group(1));
                } else if (inBlock) {
                    opcode(m.group(2), m.group(3).trim(), number);
                }
                pos = m.end();
            }
        }
    }

    private void header(String name) {
        inBlock = name.equals("group") || name.equals("region");
        if (name.equals("group")) {
            listener.newTrack();
        } else if (name.equals("region")) {
            listener.newEvent();
        }
    }

    private void opcode(String name, String value, int number) throws SequenceParseException {
        try {
            switch (name) {
                case "sample":
                    listener.setSample(value);
                    break;
                case "group_label":
                case "region_label":
                    listener.setLabel(value);
                    break;
                case "key":
                    listener.setKey((byte) parseKey(value));
                    break;
                case "lokey":
                    listener.setLoKey((byte) parseKey(value));
                    break;
                case "hikey":
                    listener.setHiKey((byte) parseKey(value));
                    break;
                case "pitch_keycenter":
                    listener.setPitch((byte) parseKey(value));
                    break;
                case "lovel":
                    listener.setLoVel((byte) Integer.parseInt(value));
                    break;
                case "hivel":
                    listener.setHiVel((byte) Integer.parseInt(value));
                    break;
                case "group":
                    listener.setGroup(value);
                    break;
                case "off_by":
                    listener.setOffBy(Integer.parseInt(value));
                    break;
                case "pad":
                    listener.setPad((byte) Integer.parseInt(value));
                    break;
                case "mode":
                    listener.setMode((byte) Integer.parseInt(value));
                    break;
            }
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            throw new SequenceParseException(
                    "line " + number + ": bad value for " + name + ": " + value);
        }
    }

    /**
     * A MIDI number or a note name such as c4, c#4 or eb-1.
     */
    private static int parseKey(String value) {
        if (Character.isDigit(value.charAt(0))) {
            return Integer.parseInt(value);
        }
        int note = "c d ef g a b".indexOf(Character.toLowerCase(value.charAt(0)));
        if (note < 0) {
            throw new NumberFormatException(value);
        }
        int octaveStart = 1;
        if (value.charAt(1) == '#') {
            note++;
            octaveStart++;
        } else if (value.charAt(1) == 'b') {
            note--;
            octaveStart++;
        }
        return (Integer.parseInt(value.substring(octaveStart)) + 1) * 12 + note;
    }
}
