/*
 * Parses JSON text into a small tree of JSONValue wrappers (null, string, hash, array) that
 * callers read through uniform accessors and can print back as JSON. Parsing is recursive descent
 * over a chain of ParserContext objects: RootContext owns the char array and the single cursor,
 * and every nested context forwards cursor calls to its parent, so all levels share one position.
 * Each new context registers itself with its parent on construction, and the final result is
 * resolved lazily through that chain by value(). Numbers and booleans stay as JSONString and are
 * only converted by asInt() or asBoolean(); single quotes and unquoted keys are also accepted.
 */
package cz.drabevex.kshield.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * KShield Client JSON parser
 * 
 */
final class JSONUtil {

    /** Private constructor for util class */
    private JSONUtil() {
        // Thrown as AssertionError so that even reflective instantiation fails; the class offers
        // only static members.
        throw new AssertionError("Forbidden use of contructor!");
    }

    /** JSON Value wrapper to extract */
    interface JSONValue {
        /**
         * Each accessor answers for every concrete type, giving neutral defaults (false, 0, empty
         * hash or array) on a mismatch, so callers can chain lookups without type checks.
         */
        String asString(); // null for JSONNull

        boolean asBoolean();

        /**
         * JSONString parses its text in base 10 and throws NumberFormatException otherwise; the
         * other types return 0.
         */
        int asInt();

        boolean isNull();

        boolean isHash();

        JSONHash asHash(); // empty for not JSONHash

        boolean isArray();

        JSONArray asArray(); // empty for not JSONArray
    }

    /** JSON parsing state */
    private static enum State {
        /**
         * The *_PROPERTY states track hash keys, the *_VALUE states track plain values and arrays,
         * and AFTER_VALUE is the start state of every BaseContext.
         */
        SINGLE_QUOTED_PROPERTY, DOUBLE_QUOTED_PROPERTY, SINGLE_QUOTED_VALUE, DOUBLE_QUOTED_VALUE, PROPERTY, VALUE, AFTER_VALUE, AFTER_PROPERTY, AFTER_PAIR;
    }

    /** JSON parser context in which is iteratively stored current parsed value result */
    private static interface ParserContext {

        /**
         * Resolves the result by following the registered child, so a chain root, nested, leaf
         * yields the leaf's wrapper.
         */
        JSONValue value();

        int pos();

        /**
         * Advances the shared cursor first and returns the char there; callers check hasNext()
         * first, since reading past the end throws ArrayIndexOutOfBoundsException.
         */
        char next();

        /**
         * Steps the cursor back one char so the next next() returns it again; used to hand a
         * terminator to the enclosing parser.
         */
        void back();

        boolean hasNext();

        /**
         * Called from BaseContext's constructor so a parent learns of the child context created
         * for its value.
         */
        void value(ParserContext value);
    }

    /** Instance of {@link JSONValue} with "null" value */
    static class JSONNull implements JSONValue {

        @Override
        public String asString() {
            return null;
        }

        @Override
        public boolean asBoolean() {
            return false;
        }

        @Override
        public int asInt() {
            return 0;
        }

        @Override
        public boolean isNull() {
            return true;
        }

        @Override
        public boolean isHash() {
            return false;
        }

        @Override
        public JSONHash asHash() {
            return JSONHash.EMPTY;
        }

        @Override
        public boolean isArray() {
            return false;
        }

        @Override
        public JSONArray asArray() {
            return JSONArray.EMPTY;
        }

        @Override
        public String toString() {
            return "null";
        }

        /**
         * Shared instance returned by JSONHash.get for missing keys and by handleNullValue for the
         * unquoted literal null.
         */
        static final JSONNull NULL = new JSONNull();
    }

    /** Instance of {@link JSONValue} with string value */
    static class JSONString implements JSONValue {

        protected final String value;

        @Override
        public String toString() {
            // Prints the text quoted, so unquoted input such as 42 prints as "42".
            return delimitJson(value);
        }

        @Override
        public boolean asBoolean() {
            // True only for text equal to "true" ignoring case; any other text, including "1",
            // gives false.
            return Boolean.parseBoolean(value);
        }

        @Override
        public int asInt() {
            // Throws NumberFormatException for text that is not a base-10 int, such as "4.5" or
            // empty text.
            return Integer.parseInt(value, 10);
        }

        @Override
        public String asString() {
            return value;
        }

        @Override
        public boolean isHash() {
            return false;
        }

        @Override
        public JSONHash asHash() {
            return JSONHash.EMPTY;
        }

        @Override
        public boolean isArray() {
            return false;
        }

        @Override
        public JSONArray asArray() {
            return JSONArray.EMPTY;
        }

        @Override
        public boolean isNull() {
            return false;
        }

        protected JSONString(String v) {
            value = v;
        }

        /**
         * Shared wrapper for empty text, returned by RootContext and NestedContext when no value
         * was parsed and added by arrays for a leading comma.
         */
        static final JSONString EMPTY = new JSONString("");
    }

    /** Instance of {@link JSONValue} represents hash with key type string */
    static class JSONHash implements JSONValue {

        /**
         * Filled only by put() during parsing; a repeated key replaces the earlier value, so the
         * last one wins.
         */
        protected final Map<String, JSONValue> map = new HashMap<String, JSONValue>();

        public Map<String, JSONValue> hash() {
            // Read-only view; iteration follows HashMap order, not input order.
            return Collections.unmodifiableMap(map);
        }

        /**
         * A missing key gives JSONNull.NULL rather than Java null, so get("a").asHash().get("b")
         * chains without null checks.
         */
        public JSONValue get(String key) {
            if (map.containsKey(key)) {
                return map.get(key);
            }
            return JSONNull.NULL;
        }

        public int size() {
            return map.size();
        }

        @Override
        public String asString() {
            return toString(); // JSON
        }

        @Override
        public boolean asBoolean() {
            return false;
        }

        @Override
        public int asInt() {
            return 0;
        }

        @Override
        public boolean isNull() {
            return false;
        }

        @Override
        public boolean isHash() {
            return true;
        }

        @Override
        public JSONHash asHash() {
            return this;
        }

        @Override
        public boolean isArray() {
            return false;
        }

        @Override
        public JSONArray asArray() {
            return JSONArray.EMPTY;
        }

        @Override
        public String toString() {
            // Each entry is written as key:value plus a comma and the final comma is removed; an
            // empty map skips that, leaving "{}".
            StringBuilder buf = new StringBuilder();
            buf.append('{');
            if (!map.isEmpty()) {
                for (Map.Entry<String, JSONValue> entry : map.entrySet()) {
                    buf.append(delimitJson(entry.getKey()));
                    buf.append(':');
                    buf.append(entry.getValue());
                    buf.append(',');
                }
                buf.deleteCharAt(buf.length() - 1);
            }
            buf.append('}');
            return buf.toString();
        }

        protected JSONHash() {
            super();
        }

        protected void put(String key, JSONValue val) {
            map.put(key, val);
        }

        /**
         * Shared empty hash returned by asHash() of non-hash values.
         */
        static final JSONHash EMPTY = new JSONHash();
    }

    /** Instance of {@link JSONValue} represents array */
    static class JSONArray implements JSONValue {

        protected final List<JSONValue> list = new ArrayList<JSONValue>();

        public List<JSONValue> values() {
            return Collections.unmodifiableList(list);
        }

        public JSONValue get(int index) {
            // Throws IndexOutOfBoundsException for an index outside 0..size()-1, unlike
            // JSONHash.get, which falls back to JSONNull.NULL.
            return list.get(index);
        }

        public int size() {
            return list.size();
        }

        @Override
        public String asString() {
            return toString(); // JSON
        }

        @Override
        public boolean asBoolean() {
            return false;
        }

        @Override
        public int asInt() {
            return 0;
        }

        @Override
        public boolean isNull() {
            return false;
        }

        @Override
        public boolean isHash() {
            return false;
        }

        @Override
        public JSONHash asHash() {
            return JSONHash.EMPTY;
        }

        @Override
        public boolean isArray() {
            return true;
        }

        @Override
        public JSONArray asArray() {
            return this;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            if (!list.isEmpty()) {
                for (JSONValue value : list) {
                    buf.append(value);
                    buf.append(',');
                }
                buf.deleteCharAt(buf.length() - 1);
            }
            buf.append(']');
            return buf.toString();
        }

        protected JSONArray() {
            super();
        }

        protected void add(JSONValue val) {
            list.add(val);
        }

        /**
         * Shared empty array returned by asArray() of non-array values.
         */
        static final JSONArray EMPTY = new JSONArray();
    }

    /** Root JSON parser context */
    private static class RootContext implements ParserContext {

        final char[] chars;
        /**
         * Starts at -1 so the first next() pre-increments to index 0; afterwards it is the index
         * of the last char returned.
         */
        int pos;

        ParserContext value;

        RootContext(char[] chars, int pos) {
            this.chars = chars;
            this.pos = pos;
        }

        @Override
        public int pos() {
            return pos;
        }

        @Override
        public char next() {
            return chars[++pos];
        }

        public void back() {
            pos--;
        }

        public boolean hasNext() {
            // True while an unread char remains; for "ab" with pos -1 it holds before reading
            // index 0 and index 1.
            return pos + 1 < chars.length;
        }

        @Override
        public void value(ParserContext value) {
            this.value = value;
        }

        @Override
        public JSONValue value() {
            // No child is registered when the input is empty or only whitespace, so the shared
            // empty string is returned.
            if (value != null) {
                return value.value();
            }
            return JSONString.EMPTY;
        }
    }

    /** Abstract JSON parser base context */
    private static abstract class BaseContext implements ParserContext {

        /**
         * Every cursor call is forwarded up this link until it reaches the RootContext.
         */
        final ParserContext parent;
        /**
         * For PlainContext this start state means unquoted; HashContext and ArrayContext overwrite
         * it in their constructors.
         */
        State state = State.AFTER_VALUE;
        boolean escape = false;

        BaseContext(ParserContext ctx) {
            parent = ctx;
            // HashContext and ArrayContext ignore this registration through the no-op below, which
            // is why a NestedContext is placed between them and each element.
            parent.value(this);
        }

        @Override
        public int pos() {
            return parent.pos();
        }

        @Override
        public char next() {
            return parent.next();
        }

        @Override
        public void back() {
            parent.back();
        }

        @Override
        public boolean hasNext() {
            return parent.hasNext();
        }

        public boolean quoted() {
            // The parsers return on a closing quote without resetting state, so a finished quoted
            // value still reports quoted().
            return QUOTED.contains(state);
        }

        @Override
        public void value(ParserContext value) {
            // nothing
        }
    }

    /** Nested JSON parser context */
    private static class NestedContext extends BaseContext {

        ParserContext value;

        NestedContext(ParserContext ctx) {
            super(ctx);
        }

        @Override
        public JSONValue value() {
            if (value != null) {
                return value.value();
            }
            return JSONString.EMPTY;
        }

        @Override
        public void value(ParserContext value) {
            this.value = value;
        }
    }

    /** Plain JSON parser context */
    private static class PlainContext extends BaseContext {

        final StringBuilder buf = new StringBuilder();

        PlainContext(ParserContext ctx) {
            super(ctx);
        }

        @Override
        public JSONValue value() {
            // Quoted text stays a string even when it reads null; only unquoted text goes through
            // handleNullValue, so null gives JSONNull but "null" gives a string.
            if (quoted()) {
                return new JSONString(buf.toString());
            }
            return handleNullValue(buf.toString());
        }
    }

    /** JSON parser context for {@link JSONHash} */
    private static class HashContext extends BaseContext {

        final JSONHash hash = new JSONHash();

        HashContext(ParserContext ctx) {
            super(ctx);
            // PROPERTY lets parseJsonBean's default branch collect an unquoted first key.
            state = State.PROPERTY;
        }

        @Override
        public JSONValue value() {
            return hash;
        }

        public void finishValue(StringBuilder property, ParserContext root) {
            JSONValue value = root.value();
            hash.put(property.toString(), value);

            state = State.AFTER_VALUE;
            // The key was already copied by toString() above, so the shared buffer is cleared for
            // the next key.
            property.setLength(0);
        }
    }

    /** JSON parser context for {@link JSONArray} */
    private static class ArrayContext extends BaseContext {

        final JSONArray array = new JSONArray();

        ArrayContext(ParserContext ctx) {
            super(ctx);
            // VALUE holds only until the first element is finished; finishValue moves it to
            // AFTER_VALUE for good.
            state = State.VALUE;
        }

        @Override
        public JSONValue value() {
            return array;
        }

        public void finishValue(ParserContext root) {
            JSONValue value = root.value();
            array.add(value);

            state = State.AFTER_VALUE;
        }
    }

    /** Quoted JSON parser states */
    protected static final EnumSet<State> QUOTED = EnumSet.of(State.SINGLE_QUOTED_PROPERTY,
            State.SINGLE_QUOTED_VALUE, State.DOUBLE_QUOTED_PROPERTY, State.DOUBLE_QUOTED_VALUE);

    /**
     * Parses JSON string
     * 
     * @param json whole JSON to parse
     * @return JSON parsed
     * @throws IllegalArgumentException if json is null
     */
    static JSONValue parse(String json) {
        if (json == null) {
            throw new IllegalArgumentException("Parameter json is must not be null");
        }
        // parseJsonValue reads one top-level value and consumeWhitespaces then rejects anything
        // but whitespace after it, so "{a:1} x" throws IllegalStateException.
        ParserContext ctx = new RootContext(json.toCharArray(), -1);
        parseJsonValue(ctx);
        consumeWhitespaces(ctx);
        return ctx.value();
    }

    /** Consumes white-spaces until end */
    private static void consumeWhitespaces(ParserContext ctx) {
        while (ctx.hasNext()) {
            char ch = ctx.next();
            if (!Character.isWhitespace(ch)) {
                throw new IllegalStateException(
                        "JSON Syntax Error: Unexpected character after JSON [offset=" + ctx.pos()
                                + ", ch=" + ch + "]");
            }
        }
    }

    /** Parses value */
    private static void parseJsonValue(ParserContext ctx) {
        // Leading whitespace is skipped and the first other char picks the context; if the input
        // ends first, no context is registered.
        while (ctx.hasNext()) {
            char ch = ctx.next();
            if (Character.isWhitespace(ch)) {
                continue;
            }
            switch (ch) {
            case '{':
                parseJsonBean(new HashContext(ctx));
                return;
            case '[':
                parseJsonArray(new ArrayContext(ctx));
                return;
            default:
                // JSONString or JSONNull
                ctx.back();
                parseJsonString(new PlainContext(ctx));
                return;
            }
        }
    }

    /** Parses plain, quoted or null string */
    private static void parseJsonString(PlainContext ctx) {
        while (ctx.hasNext()) {
            char ch = ctx.next();
            // Outside quotes whitespace is dropped, so unquoted a b becomes "ab"; inside quotes it
            // is kept.
            if (Character.isWhitespace(ch) && !ctx.quoted()) {
                continue;
            }
            // Checked before the switch, so an escaped quote or backslash is appended instead of
            // closing the value.
            if (ctx.escape) {
                ctx.escape = false;
                ctx.buf.append(unescape(ctx, ch));
                continue;
            }
            switch (ch) {
            case '\\':
                ctx.escape = true;
                break;
            case '\'':
                if (ctx.state == State.SINGLE_QUOTED_VALUE) {
                    // The closing quote is consumed and the state stays quoted, so value() builds
                    // a JSONString.
                    return;
                }
                if (ctx.state == State.DOUBLE_QUOTED_VALUE) {
                    ctx.buf.append(ch);
                    break;
                }
                ctx.state = State.SINGLE_QUOTED_VALUE;
                break;
            case '"':
                if (ctx.state == State.DOUBLE_QUOTED_VALUE) {
                    return;
                }
                if (ctx.state == State.SINGLE_QUOTED_VALUE) {
                    ctx.buf.append(ch);
                    break;
                }
                ctx.state = State.DOUBLE_QUOTED_VALUE;
                break;
            case '{':
            case '[':
            case ':':
                if (ctx.quoted()) {
                    ctx.buf.append(ch);
                    break;
                }
                throw new IllegalStateException(
                        "JSON Syntax Error: Illegal character in unquoted value [offset="
                                + ctx.pos() + "]");
            case '}':
                if (ctx.quoted()) {
                    ctx.buf.append(ch);
                    break;
                }
                // Pushed back so the enclosing hash or array parser reads the terminator and ends
                // the element or container.
                ctx.back();
                return;
            case ']':
                if (ctx.quoted()) {
                    ctx.buf.append(ch);
                    break;
                }
                ctx.back();
                return;
            case ',':
                if (ctx.quoted()) {
                    ctx.buf.append(ch);
                    break;
                }
                ctx.back();
                return;
            default:
                ctx.buf.append(ch);
            }
        }
    }

    /** Decodes the char after a backslash: a JSON escape such as n or uXXXX, else the char itself */
    private static char unescape(ParserContext ctx, char ch) {
        switch (ch) {
        case 'b':
            return '\b';
        case 'f':
            return '\f';
        case 'n':
            return '\n';
        case 'r':
            return '\r';
        case 't':
            return '\t';
        case 'u':
            StringBuilder hex = new StringBuilder(4);
            while (hex.length() < 4 && ctx.hasNext()) {
                hex.append(ctx.next());
            }
            try {
                return (char) Integer.parseInt(hex.toString(), 16);
            } catch (NumberFormatException e) {
                throw new IllegalStateException("JSON Syntax Error: Invalid unicode escape [offset="
                        + ctx.pos() + "]");
            }
        default:
            // Any other char, such as a quote, slash or backslash, stands for itself.
            return ch;
        }
    }

    /** Parses object */
    private static void parseJsonBean(HashContext ctx) {
        StringBuilder property = new StringBuilder();
        while (ctx.hasNext()) {
            char ch = ctx.next();
            if (Character.isWhitespace(ch) && !ctx.quoted()) {
                continue;
            }
            // Escapes act only inside a quoted key; outside quotes the backslash case below sets
            // no flag and the char is dropped.
            if (ctx.escape && ctx.quoted()) {
                ctx.escape = false;
                property.append(unescape(ctx, ch));
                continue;
            }
            switch (ch) {
            case '\\':
                if (ctx.quoted()) {
                    ctx.escape = true;
                }
                break;
            case '\'':
                if (ctx.state == State.SINGLE_QUOTED_PROPERTY) {
                    ctx.state = State.AFTER_PROPERTY;
                    break;
                }
                if (ctx.state == State.DOUBLE_QUOTED_PROPERTY) {
                    property.append(ch);
                    break;
                }
                ctx.state = State.SINGLE_QUOTED_PROPERTY;
                break;
            case '"':
                if (ctx.state == State.DOUBLE_QUOTED_PROPERTY) {
                    ctx.state = State.AFTER_PROPERTY;
                    break;
                }
                if (ctx.state == State.SINGLE_QUOTED_PROPERTY) {
                    property.append(ch);
                    break;
                }
                ctx.state = State.DOUBLE_QUOTED_PROPERTY;
                break;
            case '{':
                if (ctx.quoted()) {
                    property.append(ch);
                    break;
                }
                // Nested hashes and arrays are accepted only after a colon, via parseNestedValue;
                // a brace or bracket in key position is rejected.
                throw new IllegalStateException(
                        "JSON Syntax Error: Unexpected start of nested hash value [offset="
                                + ctx.pos() + "]");
            case '}':
                if (ctx.quoted()) {
                    property.append(ch);
                    break;
                }
                // Ends the hash in any unquoted state, so a comma right before the brace is
                // accepted.
                return;
            case '[':
                if (ctx.quoted()) {
                    property.append(ch);
                    break;
                }
                throw new IllegalStateException(
                        "JSON Syntax Error: Unexpected start of nested array value [offset="
                                + ctx.pos() + "]");
            case ']':
                if (ctx.quoted()) {
                    property.append(ch);
                    break;
                }
                throw new IllegalStateException(
                        "JSON Syntax Error: Unexpected end of nested array value [offset="
                                + ctx.pos() + "]");
            case ':':
                if (ctx.quoted()) {
                    property.append(ch);
                    break;
                }
                // The value after the colon is parsed and stored under the collected key, so {a:1}
                // maps "a" to the string "1".
                parseNestedValue(property, ctx);
                break;
            case ',':
                if (ctx.quoted()) {
                    property.append(ch);
                    break;
                }
                ctx.state = State.PROPERTY;
                break;
            default:
                // In AFTER_PROPERTY and AFTER_VALUE, unquoted chars are dropped without error.
                if (ctx.quoted() || ctx.state == State.PROPERTY) {
                    property.append(ch);
                }
            }
        }
    }

    /** Parses array */
    private static void parseJsonArray(ArrayContext ctx) {
        while (ctx.hasNext()) {
            char ch = ctx.next();
            if (Character.isWhitespace(ch)) {
                continue;
            }
            switch (ch) {
            case ']':
                return;
            case ',':
                // State is VALUE only before the first element, so "[,x]" stores an empty string
                // and then x.
                if (ctx.state == State.VALUE) { // "a,,b", "[" "," value "]"
                    ctx.array.add(JSONString.EMPTY);
                }
                parseNestedValue(ctx);
                break;
            default:
                // The first element has no leading comma, so its char is pushed back for
                // parseJsonValue; after an element, only a comma or ']' is allowed.
                if (ctx.state == State.VALUE) {
                    ctx.back();
                    parseNestedValue(ctx);
                    break;
                }
                throw new IllegalStateException(
                        "JSON Syntax Error: Unexpected character in array value [offset="
                                + ctx.pos() + "]");
            }
        }
    }

    /** Parses nested JSON */
    private static void parseNestedValue(StringBuilder property, HashContext ctx) {
        // The NestedContext catches the value's registration, which HashContext itself ignores, so
        // finishValue can read it.
        NestedContext root = new NestedContext(ctx);
        parseJsonValue(root);
        ctx.finishValue(property, root);
    }

    /** Parses nested JSON */
    private static void parseNestedValue(ArrayContext ctx) {
        NestedContext root = new NestedContext(ctx);
        parseJsonValue(root);
        ctx.finishValue(root);
    }

    /** Handles null value for unquoted text (text "null" represents null) */
    static JSONValue handleNullValue(String value) {
        if (value == null || "null".equals(value)) {
            return JSONNull.NULL;
        }
        return new JSONString(value);
    }

    /** Delimits JSONString object to JSON representation (quotes it) */
    static String delimitJson(String value) {
        return '"' + value + '"';
    }
}
