/* Part of the stand-in for the platform's data dictionary: parses a calculated field's source text. */
package com.watchmark.common.expressions.dictionary;

import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.basic.WmExpConstantNode;
import com.watchmark.common.expressions.basic.WmExpNamedAttributeNode;
import com.watchmark.common.expressions.basic.WmExpOperatorNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Grammar: expr = term (('+'|'-') term)*; term = factor (('*'|'/') factor)*;
 * factor = ('-'|'+') factor | number | '(' expr ')' | '{&amp;' TABLE '.' COLUMN '}' | '{' FIELD NAME '}'.
 * A reference becomes a WmExpNamedAttributeNode (a whole source of one reference yields that node itself),
 * an operator a WmExpOperatorNode holding its operands.
 */
class WmExpressionParser {

    private Map storedFields;
    private Map calcFields;
    private String entityName;
    private String fieldName;
    private String text;
    private int pos;

    /**
     * @param storedFields stored fields by upper case "TABLE.COLUMN"
     * @param calcFields   calculated fields of the entity by name
     */
    WmExpressionParser(Map storedFields, Map calcFields, String entityName) {
        this.storedFields = storedFields;
        this.calcFields = calcFields;
        this.entityName = entityName;
    }

    WmExpNode parse(WmCalcField field) throws WmDictionaryException {
        fieldName = field.fieldName();
        text = field.getSource() == null ? "" : field.getSource();
        pos = 0;
        WmExpNode node = expr();
        if (peek() != 0) {
            throw error("unexpected '" + peek() + "'");
        }
        return node;
    }

    private WmExpNode expr() throws WmDictionaryException {
        WmExpNode node = term();
        while (peek() == '+' || peek() == '-') {
            String op = String.valueOf(text.charAt(pos++));
            node = new WmExpOperatorNode(op, new ArrayList(Arrays.asList(new Object[] {node, term()})));
        }
        return node;
    }

    private WmExpNode term() throws WmDictionaryException {
        WmExpNode node = factor();
        while (peek() == '*' || peek() == '/') {
            String op = String.valueOf(text.charAt(pos++));
            node = new WmExpOperatorNode(op, new ArrayList(Arrays.asList(new Object[] {node, factor()})));
        }
        return node;
    }

    private WmExpNode factor() throws WmDictionaryException {
        char c = peek();
        if (c == '-' || c == '+') {
            pos++;
            WmExpNode operand = factor();
            if (c == '+') {
                return operand;
            }
            List children = new ArrayList();
            children.add(operand);
            return new WmExpOperatorNode("-", children);
        }
        if (c == '(') {
            pos++;
            WmExpNode node = expr();
            if (peek() != ')') {
                throw error("')' expected");
            }
            pos++;
            return node;
        }
        if (c == '{') {
            int end = text.indexOf('}', pos);
            if (end < 0) {
                throw error("'}' expected");
            }
            String ref = text.substring(pos + 1, end).trim();
            pos = end + 1;
            return new WmExpNamedAttributeNode(resolve(ref));
        }
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new WmExpConstantNode(text.substring(start, pos));
        }
        throw error(c == 0 ? "unexpected end" : "unexpected '" + c + "'");
    }

    private WmField resolve(String ref) throws WmDictionaryException {
        WmField field;
        if (ref.startsWith("&")) {
            field = (WmField) storedFields.get(ref.substring(1).trim().toUpperCase());
        } else {
            field = (WmField) calcFields.get(ref);
        }
        if (field == null) {
            throw error("unknown reference {" + ref + "}");
        }
        return field;
    }

    /** @return the next non blank character, 0 at the end */
    private char peek() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private WmDictionaryException error(String what) {
        return new WmDictionaryException("Field " + fieldName + " of entity " + entityName + ": " + what
                + " at position " + pos + " of the expression " + text);
    }
}
