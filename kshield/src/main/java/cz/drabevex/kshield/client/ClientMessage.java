package cz.drabevex.kshield.client;

/**
 * Text message to be shown by the KShield client of a user
 */
public class ClientMessage {

    private final String from;
    private final String to;
    private final String message;

    public ClientMessage(String from, String to, String message) {
        this.from = from;
        this.to = to;
        this.message = message;
    }

    /** Returns the message as the JSON body of the sendClientMessage request */
    public String toJSON() {
        // A null field becomes JSON null, e.g. from "a", to null and message "hi" give
        // {"from":"a","to":null,"message":"hi"}.
        return "{\"from\":" + quote(from) + ",\"to\":" + quote(to) + ",\"message\":" + quote(message) + "}";
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder buf = new StringBuilder(value.length() + 2).append('"');
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                buf.append('\\').append(ch);
            } else if (ch < ' ') {
                buf.append(String.format("\\u%04x", (int) ch));
            } else {
                buf.append(ch);
            }
        }
        return buf.append('"').toString();
    }
}
