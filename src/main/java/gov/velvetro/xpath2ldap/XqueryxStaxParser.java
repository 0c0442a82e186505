/*
 * Turns XPath or XQuery text into a tree of Node objects by recursive descent and writes it out as
 * XQueryX with StAX; parseXqueryX reads XQueryX back into such a tree and flattens it into string
 * items. The parse methods share the cursor fields src and pos, which parseXpathToXqueryX resets,
 * so one instance parses one text at a time. paths and condition carry the context path down the
 * tree and append predicate, where and binding items to one shared list. The folds run in order,
 * combineOperations, combineBooleans, getFullPaths, each matching the string shapes the previous
 * one makes.
 */
package gov.velvetro.xpath2ldap;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Compiles an XPath or XQuery expression into the paths that LPathSearch searches. The expression
 * is written as XQueryX, which is read back with StAX into a list of items: paths (a predicate
 * becomes a path of its own), a comparison as the three items path, operator and value, an and/or
 * as "(and" or "(or" up to ")", and a for or let binding as "$var:=path". combineOperations folds
 * the comparisons, combineBooleans the and/or groups, and getFullPaths resolves the variables and
 * the "." and ".." steps into full paths.
 */
public class XqueryxStaxParser {

    static final String XQX = "http://www.w3.org/2005/XQueryX";
    /**
     * Two-character operators come before their one-character prefixes so that comparison tries
     * "<=" before "<"; the index of an operator here picks its element name in COMPARISON_OPS and
     * its mirror in SWAPPED.
     */
    static final String[] COMPARISONS = {"!=", "<=", ">=", "=", "<", ">"};
    static final String[] COMPARISON_OPS = {"notEqualOp", "lessThanOrEqualOp", "greaterThanOrEqualOp",
                                            "equalOp", "lessThanOp", "greaterThanOp"};
    /** The operator that holds when the operands change places. */
    static final String[] SWAPPED = {"!=", ">=", "<=", "=", ">", "<"};
    /**
     * Markers that open and close an and/or group in the item list; combineBooleans drops the
     * leading parenthesis to get the word "and" or "or", which getFullPaths then looks for at the
     * start of an item.
     */
    static final String AND = "(and";
    static final String OR = "(or";
    static final String END = ")";
    /**
     * Joins a variable to one path bound to it, as "$x:=/a"; getFullPaths splits such an item at
     * the first occurrence.
     */
    static final String BIND = ":=";

    /** An XQueryX element: its local name, its text and its child elements. */
    static class Node {
        String name;
        /**
         * Accumulates whatever character data a read-back element holds, indentation included,
         * which is why the readers trim it.
         */
        String text = "";
        List<Node> kids = new ArrayList<Node>();

        Node(String name) {
            this.name = name;
        }

        Node(String name, String text) {
            this.name = name;
            this.text = text;
        }

        Node add(Node kid) {
            kids.add(kid);
            return this;
        }

        /**
         * Returns the first child with that local name, or null; the readers below dereference the
         * result directly, so they rely on the XQueryX having that child.
         */
        Node kid(String kidName) {
            for (Node k : kids) {
                if (k.name.equals(kidName)) {
                    return k;
                }
            }
            return null;
        }
    }

    /**
     * Text under parse and the index of the next unread character; every matcher skips whitespace
     * and (: :) comments before it tests.
     */
    private String src;
    private int pos;

    /**
     * Writes the expression in XQueryX. Text it cannot parse raises XMLStreamException.
     */
    public String parseXpathToXqueryX(String xpathOrXquery) throws XMLStreamException {
        // Resetting the cursor lets one instance parse several texts in turn.
        src = xpathOrXquery;
        pos = 0;
        Node module = new Node("module");
        skip();
        // A version declaration is recognised only when "version" follows "xquery" after plain
        // whitespace, so a path whose first step is named xquery still parses as a path.
        if (src.startsWith("xquery", pos) && src.substring(pos + 6).trim().startsWith("version")) {
            acceptWord("xquery");
            acceptWord("version");
            module.add(new Node("versionDecl").add(new Node("version", stringLiteral())));
            expect(";");
        }
        Node prolog = new Node("prolog");
        // Each declaration has the form declare variable $name, an optional "as" type, then either
        // external or ":=" and an expression, and ends with a semicolon.
        while (acceptWord("declare")) {
            expectWord("variable");
            expect("$");
            Node decl = new Node("varDecl").add(new Node("varName", qname()));
            if (acceptWord("as")) {
                decl.add(new Node("typeDeclaration").add(new Node("atomicType", qname())));
            }
            if (acceptWord("external")) {
                decl.add(new Node("external"));
            } else {
                expect(":=");
                decl.add(new Node("varValue").add(exprSingle()));
            }
            expect(";");
            prolog.add(decl);
        }
        Node main = new Node("mainModule");
        // An empty prolog element is left out, so a text without declarations gives just the
        // queryBody under mainModule.
        if (!prolog.kids.isEmpty()) {
            main.add(prolog);
        }
        main.add(new Node("queryBody").add(expr()));
        skip();
        // Anything after the body expression, such as a second comparison operator or a stray
        // bracket, makes the whole text fail rather than be dropped.
        if (pos < src.length()) {
            throw error("unexpected text");
        }
        module.add(main);

        StringWriter sw = new StringWriter();
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
        w.writeStartDocument();
        write(w, module, true);
        w.writeEndDocument();
        w.close();
        return sw.toString();
    }

    private void write(XMLStreamWriter w, Node n, boolean root) throws XMLStreamException {
        // Every element takes the xqx prefix; the namespace is declared only on the root, from
        // which each descendant inherits it.
        w.writeStartElement("xqx", n.name, XQX);
        if (root) {
            w.writeNamespace("xqx", XQX);
        }
        // Only leaf nodes get text in trees built by the parser, so text never lands between child
        // elements.
        w.writeCharacters(n.text);
        for (Node k : n.kids) {
            write(w, k, false);
        }
        w.writeEndElement();
    }

    // ---- XQuery grammar, lowest precedence first ----

    private Node expr() throws XMLStreamException {
        // A comma list becomes a sequenceExpr; a single expression is returned unwrapped, so
        // callers never see a one-item sequence.
        Node first = exprSingle();
        if (!peek(",")) {
            return first;
        }
        Node seq = new Node("sequenceExpr").add(first);
        while (accept(",")) {
            seq.add(exprSingle());
        }
        return seq;
    }

    private Node exprSingle() throws XMLStreamException {
        // for and let only open a FLWOR expression when a "$" follows, so a child step named for
        // or let is still read as a path.
        if (peekBinding("for") || peekBinding("let")) {
            return flwor();
        }
        return or();
    }

    /**
     * Any run of for and let clauses, each with comma-separated bindings, may precede an optional
     * where and the required return.
     */
    private Node flwor() throws XMLStreamException {
        Node f = new Node("flworExpr");
        while (true) {
            if (peekBinding("for")) {
                acceptWord("for");
                Node clause = new Node("forClause");
                do {
                    clause.add(clauseItem("forClauseItem", "in", "forExpr"));
                } while (accept(","));
                f.add(clause);
            } else if (peekBinding("let")) {
                acceptWord("let");
                Node clause = new Node("letClause");
                do {
                    clause.add(clauseItem("letClauseItem", ":=", "letExpr"));
                } while (accept(","));
                f.add(clause);
            } else {
                break;
            }
        }
        if (acceptWord("where")) {
            f.add(new Node("whereClause").add(exprSingle()));
        }
        expectWord("return");
        return f.add(new Node("returnClause").add(exprSingle()));
    }

    private Node clauseItem(String item, String separator, String exprName) throws XMLStreamException {
        expect("$");
        Node n = new Node(item).add(new Node("typedVariableBinding").add(new Node("varName", qname())));
        // A word separator such as "in" must end at a name boundary, so "$x inner" is refused,
        // while ":=" is matched as plain characters.
        if (Character.isLetter(separator.charAt(0))) {
            expectWord(separator);
        } else {
            expect(separator);
        }
        return n.add(new Node(exprName).add(exprSingle()));
    }

    /**
     * or binds looser than and, and both fold left, so "a or b or c" becomes orOp(orOp(a, b), c).
     */
    private Node or() throws XMLStreamException {
        Node left = and();
        while (acceptWord("or")) {
            left = binary("orOp", left, and());
        }
        return left;
    }

    private Node and() throws XMLStreamException {
        Node left = comparison();
        while (acceptWord("and")) {
            left = binary("andOp", left, comparison());
        }
        return left;
    }

    /**
     * At most one comparison is taken here, so "a = b = c" leaves "= c" unread and the top level
     * reports unexpected text.
     */
    private Node comparison() throws XMLStreamException {
        Node left = union();
        for (int i = 0; i < COMPARISONS.length; i++) {
            if (accept(COMPARISONS[i])) {
                return binary(COMPARISON_OPS[i], left, union());
            }
        }
        return left;
    }

    private Node union() throws XMLStreamException {
        Node left = path();
        while (accept("|")) {
            left = binary("unionOp", left, path());
        }
        return left;
    }

    private static Node binary(String name, Node first, Node second) {
        return new Node(name).add(new Node("firstOperand").add(first)).add(new Node("secondOperand").add(second));
    }

    private Node path() throws XMLStreamException {
        Node p = new Node("pathExpr");
        // A leading "//" becomes the root followed by a descendant-or-self step, so "//a" has
        // three steps: root, descendant-or-self and child a.
        if (accept("//")) {
            p.add(new Node("rootExpr")).add(descendantStep());
            step(p);
        } else if (accept("/")) {
            p.add(new Node("rootExpr"));
            // After a lone "/" a step is read only if the next character can start one, so "/" by
            // itself is just the root.
            if (pos < src.length() && ("@.*$(\"'_".indexOf(src.charAt(pos)) >= 0 || Character.isLetter(src.charAt(pos)))) {
                step(p);
            }
        } else {
            step(p);
        }
        while (true) {
            if (accept("//")) {
                p.add(descendantStep());
                step(p);
            } else if (accept("/")) {
                step(p);
            } else {
                break;
            }
        }
        // A lone literal, variable, call or parenthesis stands for itself.
        Node first = p.kids.get(0);
        // Collapsing matters to the reader too: value() recognises literals and variables only by
        // their own element names, so "'x'" must not stay wrapped in a pathExpr. A step with
        // predicates has two children and is kept, so "$x[1]" stays a path.
        if (p.kids.size() == 1 && first.kids.size() == 1 && first.kids.get(0).name.equals("filterExpr")) {
            return first.kids.get(0).kids.get(0);
        }
        return p;
    }

    private static Node descendantStep() {
        return new Node("stepExpr").add(new Node("xpathAxis", "descendant-or-self")).add(new Node("anyKindTest"));
    }

    private void step(Node p) throws XMLStreamException {
        Node s = new Node("stepExpr");
        skip();
        // ".." is tested before "." since "." is its prefix, and a primary is tested before a name
        // test so that "count(" reads as a call, not a child named count.
        if (accept("..")) {
            s.add(new Node("xpathAxis", "parent")).add(new Node("anyKindTest"));
        } else if (accept(".")) {
            s.add(new Node("filterExpr").add(new Node("contextItemExpr")));
        } else if (accept("@")) {
            s.add(new Node("xpathAxis", "attribute")).add(nameTest());
        } else if (startsPrimary()) {
            s.add(new Node("filterExpr").add(primary()));
        } else {
            s.add(new Node("xpathAxis", "child")).add(nameTest());
        }
        // Each bracket holds a full expression, so "a[b][c]" gives one predicates element with two
        // children.
        if (peek("[")) {
            Node predicates = new Node("predicates");
            while (accept("[")) {
                predicates.add(expr());
                expect("]");
            }
            s.add(predicates);
        }
        p.add(s);
    }

    private Node nameTest() throws XMLStreamException {
        if (accept("*")) {
            return new Node("Wildcard");
        }
        return new Node("nameTest", qname());
    }

    private boolean startsPrimary() {
        // Looks ahead without consuming: a name counts as a call only when "(" follows it, and pos
        // is put back in finally whether the name parsed or not.
        if (pos >= src.length()) {
            return false;
        }
        char c = src.charAt(pos);
        if (c == '$' || c == '(' || c == '"' || c == '\'' || Character.isDigit(c)) {
            return true;
        }
        int save = pos;
        try {
            qname();
            return peek("(");
        } catch (XMLStreamException e) {
            return false;
        } finally {
            pos = save;
        }
    }

    private Node primary() throws XMLStreamException {
        if (accept("$")) {
            return new Node("varRef").add(new Node("name", qname()));
        }
        if (accept("(")) {
            Node n = new Node("parenthesizedExpr");
            // Empty parentheses give a parenthesizedExpr with no children.
            if (!accept(")")) {
                n.add(expr());
                expect(")");
            }
            return n;
        }
        char c = src.charAt(pos);
        if (c == '"' || c == '\'') {
            return new Node("stringConstantExpr").add(new Node("value", stringLiteral()));
        }
        // Digits and dots are taken greedily; any dot makes the number decimal, so "3.5" is a
        // decimalConstantExpr and "42" an integerConstantExpr.
        if (Character.isDigit(c)) {
            int start = pos;
            while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
                pos++;
            }
            String number = src.substring(start, pos);
            String kind = number.indexOf('.') >= 0 ? "decimalConstantExpr" : "integerConstantExpr";
            return new Node(kind).add(new Node("value", number));
        }
        // Reaching here means startsPrimary saw a name followed by "(", so the text is a function
        // call; "f()" gets no arguments element.
        Node call = new Node("functionCallExpr").add(new Node("functionName", qname()));
        expect("(");
        if (!accept(")")) {
            Node args = new Node("arguments");
            do {
                args.add(exprSingle());
            } while (accept(","));
            expect(")");
            call.add(args);
        }
        return call;
    }

    // ---- characters ----

    private void skip() {
        while (pos < src.length()) {
            if (Character.isWhitespace(src.charAt(pos))) {
                pos++;
            } else if (src.startsWith("(:", pos)) {
                // An XQuery comment runs to the first ":)" after it, or to the end of the text
                // when none follows.
                int end = src.indexOf(":)", pos);
                pos = end < 0 ? src.length() : end + 2;
            } else {
                break;
            }
        }
    }

    /**
     * peek moves pos past whitespace and comments even when it answers false, and primary relies
     * on that when it reads src.charAt(pos) directly.
     */
    private boolean peek(String s) {
        skip();
        return src.startsWith(s, pos);
    }

    /**
     * Always restores pos, so a caller that gets true still consumes the keyword itself.
     */
    private boolean peekBinding(String word) {
        int save = pos;
        boolean binding = acceptWord(word) && peek("$");
        pos = save;
        return binding;
    }

    private boolean accept(String s) {
        if (peek(s)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private void expect(String s) throws XMLStreamException {
        if (!accept(s)) {
            throw error("expected " + s);
        }
    }

    /**
     * A keyword matches only as a whole name: "and" is not found in "android", nor "or" in "or-x",
     * because '-' and '.' are name characters here.
     */
    private boolean acceptWord(String word) {
        skip();
        int end = pos + word.length();
        if (src.startsWith(word, pos) && (end >= src.length() || !isNameChar(src.charAt(end)))) {
            pos = end;
            return true;
        }
        return false;
    }

    private void expectWord(String word) throws XMLStreamException {
        if (!acceptWord(word)) {
            throw error("expected " + word);
        }
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
    }

    private String qname() throws XMLStreamException {
        skip();
        int start = pos;
        // Names start with a letter or underscore; a colon is taken only before a letter, so
        // "fn:doc" is one name while "$x:=" stops before ":=".
        if (pos >= src.length() || !(Character.isLetter(src.charAt(pos)) || src.charAt(pos) == '_')) {
            throw error("expected a name");
        }
        while (pos < src.length() && (isNameChar(src.charAt(pos))
               || src.charAt(pos) == ':' && pos + 1 < src.length() && Character.isLetter(src.charAt(pos + 1)))) {
            pos++;
        }
        return src.substring(start, pos);
    }

    private String stringLiteral() throws XMLStreamException {
        skip();
        // Past the end of the text, quote becomes a blank, which fails the quote test and gives
        // the error.
        char quote = pos < src.length() ? src.charAt(pos) : ' ';
        if (quote != '"' && quote != '\'') {
            throw error("expected a string");
        }
        StringBuilder sb = new StringBuilder();
        for (pos++; pos < src.length(); pos++) {
            char c = src.charAt(pos);
            // A doubled quote inside the literal stands for one quote, so 'it''s' reads as it's.
            if (c == quote) {
                if (pos + 1 < src.length() && src.charAt(pos + 1) == quote) {
                    sb.append(quote);
                    pos++;
                } else {
                    pos++;
                    return sb.toString();
                }
            } else if (c == '&') {
                // Character references are decoded: "&#x" with hex digits or "&#" with decimal
                // digits appends that code point, the five named references append their
                // character, and the loop's pos++ then steps over the ';'.
                int end = src.indexOf(';', pos);
                if (end < 0) {
                    throw error("unterminated reference");
                }
                String ref = src.substring(pos + 1, end);
                pos = end;
                if (ref.startsWith("#x")) {
                    sb.appendCodePoint(Integer.parseInt(ref.substring(2), 16));
                } else if (ref.startsWith("#")) {
                    sb.appendCodePoint(Integer.parseInt(ref.substring(1)));
                } else {
                    int i = Arrays.asList("lt", "gt", "amp", "quot", "apos").indexOf(ref);
                    if (i < 0) {
                        throw error("unknown reference &" + ref + ";");
                    }
                    sb.append("<>&\"'".charAt(i));
                }
            } else {
                sb.append(c);
            }
        }
        throw error("unterminated string");
    }

    /**
     * The message carries the cursor position and the whole text, which locates the failure for
     * the caller.
     */
    private XMLStreamException error(String message) {
        return new XMLStreamException(message + " at character " + pos + " of: " + src);
    }

    // ---- XQueryX to items ----

    /**
     * Reads the XQueryX and lists the items that the query's paths, comparisons, and/or groups and
     * bindings give, in the order of the text.
     */
    public List<String> parseXqueryX(String xqueryx) throws XMLStreamException {
        // Elements are matched by local name only, so the namespace prefix does not matter;
        // CHARACTERS and CDATA events append to the open element because a reader may split one
        // text into several events.
        XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xqueryx));
        Stack<Node> open = new Stack<Node>();
        Node body = null;
        while (r.hasNext()) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                Node n = new Node(r.getLocalName());
                if (!open.isEmpty()) {
                    open.peek().add(n);
                }
                if (n.name.equals("queryBody")) {
                    // If several queryBody elements occur, the last one read is used.
                    body = n;
                }
                open.push(n);
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                if (!open.isEmpty()) {
                    open.peek().text += r.getText();
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                open.pop();
            }
        }
        r.close();
        if (body == null || body.kids.isEmpty()) {
            throw new XMLStreamException("No queryBody in the XQueryX");
        }
        List<String> items = new ArrayList<String>();
        // paths appends the items it meets inside the body while it runs, and only then are the
        // body's own paths added; for "/a[b='x']/c" the list is "/a/b", "=", "'x'", "/a/c".
        items.addAll(paths(body.kids.get(0), null, items));
        return items;
    }

    /**
     * The paths that an expression gives, ctx being the path of its context item (null at the top).
     * Paths met on the way, in predicates, where clauses and bindings, are added to items.
     */
    private List<String> paths(Node e, String ctx, List<String> items) {
        List<String> result = new ArrayList<String>();
        if (e.name.equals("pathExpr")) {
            List<String> current = new ArrayList<String>();
            // A null context means the path hangs off nothing, so a first child step b stays "b"
            // with no leading slash.
            current.add(ctx);
            for (Node s : e.kids) {
                if (s.name.equals("rootExpr")) {
                    // The root resets every candidate to the empty string, so the next step a
                    // yields "/a".
                    current = new ArrayList<String>(Arrays.asList(""));
                    continue;
                }
                List<String> next = new ArrayList<String>();
                Node axis = s.kid("xpathAxis");
                for (String c : current) {
                    if (axis == null) {
                        Node primary = s.kid("filterExpr").kids.get(0);
                        if (primary.name.equals("varRef")) {
                            next.add("$" + primary.kid("name").text.trim());
                        } else if (primary.name.equals("contextItemExpr")) {
                            next.add(c);
                        } else if (primary.name.equals("functionCallExpr")
                                   && primary.kid("functionName").text.trim().matches("(fn:)?(doc|collection)")) {
                            // doc() and collection() start from the root just as a leading "/"
                            // does.
                            next.add("");
                        } else {
                            // Other primaries, such as parentheses or calls, give whatever paths
                            // their contents give under this context.
                            next.addAll(paths(primary, c, items));
                        }
                    } else {
                        String a = axis.text.trim();
                        Node test = s.kids.get(1);
                        // Wildcard and anyKindTest both give "*", which only child steps use since
                        // the other axes ignore the name.
                        String name = test.name.equals("nameTest") ? test.text.trim() : "*";
                        // Descendant-or-self gives an empty segment, so "//a" builds "" then "/"
                        // then "//a", keeping the double slash.
                        String step = a.equals("attribute") ? "@" + name : a.equals("parent") ? ".."
                                      : a.equals("descendant-or-self") ? "" : name;
                        next.add(c == null ? step : c + "/" + step);
                    }
                }
                current = next;
                Node predicates = s.kid("predicates");
                if (predicates != null) {
                    // Predicates are read with each path the step produced as their context, so
                    // "." inside the brackets means that path.
                    for (String c : current) {
                        for (Node p : predicates.kids) {
                            condition(p, c, items);
                        }
                    }
                }
            }
            for (String c : current) {
                // Null remains only where a "." had no context; such a candidate is dropped.
                if (c != null) {
                    result.add(c);
                }
            }
        } else if (e.name.equals("varRef")) {
            result.add("$" + e.kid("name").text.trim());
        } else if (e.name.equals("andOp") || e.name.equals("orOp") || Arrays.asList(COMPARISON_OPS).contains(e.name)) {
            // A condition used as an expression contributes items but no paths.
            condition(e, ctx, items);
        } else if (e.name.equals("flworExpr")) {
            // Binding, where and return clauses are all read under the enclosing context; a
            // variable is not resolved here but left as "$name" for getFullPaths.
            for (Node clause : e.kids) {
                if (clause.name.equals("whereClause")) {
                    condition(clause.kids.get(0), ctx, items);
                } else if (clause.name.equals("returnClause")) {
                    result.addAll(paths(clause.kids.get(0), ctx, items));
                } else {
                    for (Node item : clause.kids) {
                        String var = item.kid("typedVariableBinding").kid("varName").text.trim();
                        for (String p : paths(item.kids.get(1).kids.get(0), ctx, items)) {
                            // Each bound path is listed on its own and again as "$var:=path", so
                            // for $x in /a yields "/a" then "$x:=/a".
                            items.add(p);
                            items.add("$" + var + BIND + p);
                        }
                    }
                }
            }
        } else {
            // sequences, unions, parentheses, calls and their arguments give the paths inside them
            for (Node k : e.kids) {
                result.addAll(paths(k, ctx, items));
            }
        }
        return result;
    }

    /**
     * Adds the items of a condition: a comparison of a path with a value as three items, an and/or
     * as a group, and the paths of anything else.
     */
    private void condition(Node e, String ctx, List<String> items) {
        int op = Arrays.asList(COMPARISON_OPS).indexOf(e.name);
        if (op >= 0) {
            Node first = e.kids.get(0).kids.get(0);
            Node second = e.kids.get(1).kids.get(0);
            String operator = COMPARISONS[op];
            // With the literal or variable on the left and a path on the right, the operands trade
            // places and the operator is mirrored: "'x' < a" becomes a > 'x'.
            if (value(first) != null && value(second) == null) {
                Node swap = first;
                first = second;
                second = swap;
                operator = SWAPPED[op];
            }
            String value = value(second);
            List<String> left = paths(first, ctx, items);
            // Without a literal or variable on either side, both sides just add their paths and no
            // operator item is written.
            if (value == null) {
                items.addAll(left);
                items.addAll(paths(second, ctx, items));
                return;
            }
            // One triple is written for each path of the left side, so "(a|b)='x'" gives the
            // triples a = 'x' and b = 'x'.
            for (String p : left) {
                items.add(p);
                items.add(operator);
                items.add(value);
            }
        } else if (e.name.equals("andOp") || e.name.equals("orOp")) {
            // Each group is its marker, the items of both operands, then END, so nesting in the
            // query stays nesting in the list.
            items.add(e.name.equals("andOp") ? AND : OR);
            condition(e.kids.get(0).kids.get(0), ctx, items);
            condition(e.kids.get(1).kids.get(0), ctx, items);
            items.add(END);
        } else {
            // Anything else, such as a bare path used as a test, adds its paths.
            items.addAll(paths(e, ctx, items));
        }
    }

    /** A literal as written (strings in single quotes) or a variable reference; null otherwise. */
    private static String value(Node e) {
        if (e.name.equals("stringConstantExpr")) {
            // String values are wrapped in single quotes as read, without trimming, while numbers
            // and variable names are trimmed of read-back whitespace.
            return "'" + e.kid("value").text + "'";
        }
        if (e.name.endsWith("ConstantExpr")) {
            return e.kid("value").text.trim();
        }
        if (e.name.equals("varRef")) {
            return "$" + e.kid("name").text.trim();
        }
        return null;
    }

    // ---- folding and resolving ----

    /** Folds each path, operator, value triple into one item: path@attr OP value. */
    public List<String> combineOperations(List<String> items) {
        List<String> out = new ArrayList<String>();
        // A triple is recognised by an operator in the middle position; for ["/a/b", "=", "'x'",
        // "/a/c"] the result is ["/a/b='x'", "/a/c"].
        for (int i = 0; i < items.size(); i++) {
            if (i + 2 < items.size() && Arrays.asList(COMPARISONS).contains(items.get(i + 1))) {
                out.add(items.get(i) + items.get(i + 1) + items.get(i + 2));
                i += 2;
            } else {
                out.add(items.get(i));
            }
        }
        return out;
    }

    /**
     * Folds each and/or group into one item, the word followed by its comparisons; nested groups of
     * the same kind join it, other items of the group stand on their own.
     */
    public List<String> combineBooleans(List<String> items) {
        List<String> out = new ArrayList<String>();
        // The top level passes out as its own term list with no operator, so items outside any
        // group go straight to out.
        combineBooleans(items.iterator(), null, out, out);
        return out;
    }

    /**
     * Reads items up to the END that closes the current group; at the top level an END ends the
     * scan and drops the rest.
     */
    private void combineBooleans(Iterator<String> it, String op, List<String> terms, List<String> out) {
        while (it.hasNext()) {
            String item = it.next();
            if (item.equals(END)) {
                return;
            }
            if (item.equals(AND) || item.equals(OR)) {
                String inner = item.substring(1);
                // A nested group of the same kind feeds the same term list, so "(and a (and b c))"
                // becomes one item "and a b c".
                if (inner.equals(op)) {
                    combineBooleans(it, op, terms, out);
                } else {
                    List<String> innerTerms = new ArrayList<String>();
                    combineBooleans(it, inner, innerTerms, out);
                    // A group of another kind is built on its own and written straight to out, not
                    // into the parent's terms; one term is written bare and zero terms write
                    // nothing. For ["(and", "/a=1", "(or", "/b=2", "/c=3", ")", ")"] out becomes
                    // ["or /b=2 /c=3", "/a=1"].
                    if (innerTerms.size() == 1) {
                        out.add(innerTerms.get(0));
                    } else if (innerTerms.size() > 1) {
                        StringBuilder sb = new StringBuilder(inner);
                        for (String t : innerTerms) {
                            sb.append(' ').append(t);
                        }
                        out.add(sb.toString());
                    }
                }
            } else if (op != null && item.matches("[^=<>]*[=<>].*")) {
                // A term is an item with =, < or > in it, which after combineOperations means a
                // folded comparison; plain paths inside a group go to out.
                terms.add(item);
            } else {
                out.add(item);
            }
        }
    }

    /**
     * Resolves the items into full paths: bindings are taken in and dropped, a leading $variable
     * is replaced by the paths bound to it, and "." and ".." steps are resolved. Duplicates are
     * dropped.
     */
    public List<String> getFullPaths(List<String> items) {
        // bound maps "$name" to the paths resolved for it so far, so a binding affects only the
        // items after it in the list.
        Map<String,List<String>> bound = new HashMap<String,List<String>>();
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        for (String item : items) {
            int bind = item.indexOf(BIND);
            if (item.startsWith("$") && bind > 0) {
                String var = item.substring(0, bind);
                List<String> values = resolve(item.substring(bind + BIND.length()), bound);
                // A variable bound again keeps its earlier paths first, so two for clauses over $x
                // give both sets.
                if (bound.containsKey(var)) {
                    values.addAll(0, bound.get(var));
                }
                bound.put(var, values);
            } else if (item.startsWith("and ") || item.startsWith("or ")) {
                // Each term of a group is resolved on its own and may expand into several, all
                // kept under the same and/or word.
                String[] terms = item.split(" ");
                StringBuilder sb = new StringBuilder(terms[0]);
                for (int i = 1; i < terms.length; i++) {
                    for (String t : resolve(terms[i], bound)) {
                        sb.append(' ').append(t);
                    }
                }
                out.add(sb.toString());
            } else {
                // The LinkedHashSet keeps first-seen order while it drops repeated results.
                out.addAll(resolve(item, bound));
            }
        }
        return new ArrayList<String>(out);
    }

    private static List<String> resolve(String item, Map<String,List<String>> bound) {
        // The path ends at the first =, !, < or >, so "/a/b!='x'" splits into "/a/b" and "!='x'",
        // and only the path part is resolved.
        int cut = item.length();
        for (char c : "=!<>".toCharArray()) {
            if (item.indexOf(c) >= 0) {
                cut = Math.min(cut, item.indexOf(c));
            }
        }
        String path = item.substring(0, cut);
        String comparison = item.substring(cut);
        List<String> bases = new ArrayList<String>();
        int slash = path.indexOf('/');
        // A leading variable is looked up by the name before the first slash: "$x/c" with $x bound
        // to "/a" and "/b" gives "/a/c" and "/b/c"; an unbound variable leaves the item as
        // written.
        List<String> values = path.startsWith("$") ? bound.get(slash < 0 ? path : path.substring(0, slash)) : null;
        if (values == null) {
            bases.add(path);
        } else {
            for (String v : values) {
                bases.add(v + (slash < 0 ? "" : path.substring(slash)));
            }
        }
        List<String> full = new ArrayList<String>();
        for (String base : bases) {
            LinkedList<String> steps = new LinkedList<String>();
            // The limit -1 keeps empty segments, so the leading root "" and the empty step of "//"
            // survive the join.
            for (String s : base.split("/", -1)) {
                // ".." drops the step before it unless that step is empty or another "..", and "."
                // is dropped: "/a/b/../c" becomes "/a/c", while "/.." stays as written.
                if (s.equals("..") && !steps.isEmpty() && !steps.getLast().isEmpty() && !steps.getLast().equals("..")) {
                    steps.removeLast();
                } else if (!s.equals(".")) {
                    steps.add(s);
                }
            }
            full.add(String.join("/", steps) + comparison);
        }
        return full;
    }
}
