package cn.com.brivotia.neteds.sdk.parser.v4.ast;

import cn.com.brivotia.neteds.sdk.core.bean.BeanFactory;
import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;
import cn.com.brivotia.neteds.sdk.druid.sql.SQLUtils;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.SQLExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLCharExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLNumericLiteralExpr;
import cn.com.brivotia.neteds.sdk.druid.sql.ast.expr.SQLVariantRefExpr;
import cn.com.brivotia.neteds.sdk.jdbc.processor.CipherProcessorImpl;
import cn.com.brivotia.neteds.sdk.jdbc.processor.HmacProcessorImpl;
import cn.com.brivotia.neteds.sdk.parser.rule.ColumnRuleProvider;
import cn.com.brivotia.neteds.sdk.util.NumericLiteralUtil;
import lombok.Getter;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A value a column rule can encrypt: a placeholder or a text or numeric literal. A literal is
 * encrypted (and given its HMAC suffix) in the statement itself; a placeholder keeps the column and
 * operation for the value bound to it later. A placeholder made for several '?' (a function of
 * placeholders in an insert value) stands for each of them.
 */
@Getter
public class EncryptableValueObj extends ValueObj implements SqlEncryptable {

    private final ColumnRuleProvider ruleProvider;
    /**
     * the literal as written, null for a placeholder
     */
    private final String plainText;
    /**
     * The node that currently sits in the statement. When a numeric literal is rewritten, it is
     * replaced by a new SQLCharExpr.
     */
    private SQLExpr value;
    /**
     * The upper-cased column the value was encrypted for. literalConfig looks the rule up by it,
     * so encrypt must run before hmac.
     */
    private String columnPath;
    private String encryptMode;

    public EncryptableValueObj(SQLExpr expr, ColumnRuleProvider ruleProvider) {
        super(expr);
        this.ruleProvider = ruleProvider;
        this.value = expr;
        if (expr instanceof SQLCharExpr) {
            plainText = ((SQLCharExpr) expr).getText();
        } else if (expr instanceof SQLNumericLiteralExpr) {
            // A number keeps its formatted text, and that text is what gets encrypted.
            plainText = NumericLiteralUtil.formatNumber(((SQLNumericLiteralExpr) expr).getNumber());
        } else {
            plainText = null;
        }
    }

    private boolean isVariantRef() {
        return getExpr() instanceof SQLVariantRefExpr;
    }

    @Override
    public List<EncryptableValueObj> getVariantRefs() {
        if (!isVariantRef()) {
            return Collections.emptyList();
        }
        String name = ((SQLVariantRefExpr) getExpr()).getName();
        int count = 0;
        // The count is one per '?' in the name, so a placeholder named after a printed function of
        // two placeholders yields two copies of this object.
        for (int i = 0; name != null && i < name.length(); i++) {
            if (name.charAt(i) == '?') {
                count++;
            }
        }
        return Collections.nCopies(count, this);
    }

    @Override
    public void encrypt(String columnName, String operation) {
        this.columnPath = columnName == null ? null : columnName.toUpperCase(Locale.ROOT);
        this.encryptMode = operation;
        AoeConfig config = literalConfig();
        // a LIKE wildcard on its own (CONCAT('%', ?, '%')) is no part of the value
        if (config == null || "trapdoor_encrypt".equals(operation) && plainText.replace("%", "").isEmpty()) {
            return;
        }
        setLiteral(BeanFactory.getBean(CipherProcessorImpl.class).encrypt(config, operation, plainText));
    }

    @Override
    public void hmac(String columnName, SqlObj identifier) {
        AoeConfig config = literalConfig();
        if (config == null) {
            return;
        }
        // This stays empty when no identifier is given, so the HMAC is taken over the value alone.
        String identifierValue = "";
        if (identifier instanceof EncryptableValueObj) {
            identifierValue = ((EncryptableValueObj) identifier).getPlainText();
            if (identifierValue == null) {
                throw new IllegalStateException("identifier column value is not a literal: " + identifier);
            }
        } else if (identifier != null) {
            identifierValue = identifier.toString();
        }
        // A text literal or a rewritten number gives the text now in the statement, which is the
        // ciphertext after encrypt. Any other value gives its original text.
        String text = currentText();
        String suffix = BeanFactory.getBean(HmacProcessorImpl.class).computeHmac(config, text, identifierValue);
        if (suffix == null) {
            throw new IllegalStateException("hmac value is null");
        }
        // The suffix is appended directly, with no separator.
        setLiteral(text + suffix);
    }

    /**
     * The rule of the column this literal was encrypted for; null for placeholders, which the
     * handler encrypts when they are bound.
     */
    private AoeConfig literalConfig() {
        // Placeholders get null here, so encrypt and hmac only record the column for them and
        // leave the statement unchanged.
        if (isVariantRef() || plainText == null || ruleProvider == null) {
            return null;
        }
        return ruleProvider.getColumnConfig(columnPath);
    }

    private String currentText() {
        return value instanceof SQLCharExpr ? ((SQLCharExpr) value).getText() : plainText;
    }

    /**
     * Puts the text into the statement; a numeric literal becomes a text literal.
     */
    private void setLiteral(String text) {
        if (value instanceof SQLCharExpr) {
            ((SQLCharExpr) value).setText(text);
        } else {
            SQLCharExpr charExpr = new SQLCharExpr(text);
            // The new node takes the old one's place in its parent, and value follows it, so later
            // calls edit the text in place.
            SQLUtils.replaceInParent(value, charExpr);
            value = charExpr;
        }
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
