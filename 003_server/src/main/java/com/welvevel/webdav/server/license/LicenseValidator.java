/*
 * Decides whether a signed XML license string is usable and caches the outcome in static fields
 * shared by all callers. checkLicense parses the XML only when the license text changes or an hour
 * has passed since the last check. checkValid verifies an RSA signature with SHA-1 over the raw
 * Data section, using an embedded public key from getProvider. checkExpired reads the
 * ExpirationDate element through parseDate. selectNode runs the XPath lookups that both checks
 * use.
 */
package com.welvevel.webdav.server.license;

import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.util.Base64;

public class LicenseValidator {

    /**
     * Set when the cache is filled. checkLicense compares it plus one hour against the current
     * time to decide whether to check again.
     */
    private static Calendar lastCheckTime = Calendar.getInstance();

    /**
     * The license text behind the cached flags. It starts null, so the first non-null license
     * always differs and forces a full check.
     */
    private static String lic = null;
    private static boolean isValid = false;

    /**
     * Both flags start in the failing state, so the license is rejected until a check has actually
     * run.
     */
    private static boolean isExpired = true;


    /**
     * A new Signature object is built on each call and made ready for verification with the
     * embedded public key. Any failure in decoding the key or finding the algorithm is wrapped in
     * a ServerException.
     */
    private static Signature getProvider() throws ServerException {
        try {
            String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC99LXSZYn0Gw6NJd2sZbNm0w8eQdpJpUYfF05i\n" +
                    "W6HmKYI/OJb+w1J3XXnz+3Wurg5pDDXVqXo7xJw6H5cThdrqIJADyTKNyDaJJnz2XTlxlHiL2KyJ\n" +
                    "SB3hMlPOIMvMBJ52qQi/IkSnkekBDH7O4VTR1TJAsHnm2byUumZ0xVh23QIDAQAB";
            // The MIME decoder is used because the key text contains line breaks, which the basic
            // Base64 decoder rejects.
            EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pk = keyFactory.generatePublic(keySpec);
            Signature SHA_RSA = Signature.getInstance("SHA1withRSA");
            SHA_RSA.initVerify(pk);
            return SHA_RSA;
        } catch (Exception ex) {
            throw new ServerException(ex);
        }
    }

    /**
     * Lowercase English month names. A name's index plus one is its month number.
     */
    private static String[] months = new String[]{"january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december"};

    /**
     * The text is split on a space that may follow a comma. Token 1 must be the month name, token
     * 2 the day and token 3 the year, as in the form weekday, month day, year. Token 0 is ignored.
     */
    private static long parseDate(String date) throws ParseException {
        String parts[] = date.split(",? ");
        int month = 1;
        for (int i = 0; i < months.length; i++) {
            String monthName = parts[1].toLowerCase();
            if (StringUtil.stringEquals(months[i], monthName)) {
                // An unrecognised month name leaves month at 1, so the date falls in January.
                month = i + 1;
            }
        }
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based
        calendar.set(Integer.parseInt(parts[3]), month - 1, Integer.parseInt(parts[2]));
        return calendar.getTime().getTime();
    }

    /**
     * The signed data is cut from the raw text, from the opening Data tag through the closing one,
     * not rebuilt from the DOM. Any change in spacing or formatting inside that section therefore
     * breaks the signature. A missing Data tag, Signature node or Product node ends up as the same
     * read error.
     */
    private static boolean checkValid(org.w3c.dom.Document xmlDocLicense, String text) throws ServerException {
        String licenseData, signature, product;
        try {
            licenseData = text.substring(text.indexOf("<Data>"), text.indexOf("</Data>") + "</Data>".length());
            signature = selectNode(xmlDocLicense, "//Signature").getTextContent();
            product = selectNode(xmlDocLicense, "//Product").getTextContent().trim();
        }
        catch (Exception ex) {
            throw new ServerException("Failed to read license xml.");
        }

        // The product text must match exactly after trimming, or the license is refused before its
        // signature is checked.
        if (!product.equals("IT Hit WebDAV Server Java v1")) {
            throw new ServerException("Incorrect product license.");
        }

        boolean valid;
        Signature provider = getProvider();
        try {
            byte[] bytes = licenseData.getBytes("UTF8");
            provider.update(bytes);
            // A malformed Base64 signature or a failed verify makes the result false instead of
            // throwing.
            valid = provider.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception ex) {
            valid = false;
        }
        return valid;
    }

    /**
     * Returns false when there is no ExpirationDate element. An empty element is treated as
     * Long.MAX_VALUE, so it never expires.
     */
    private static boolean checkExpired(org.w3c.dom.Document xmlDocLicense) throws ServerException {
        Node expDateNode = selectNode(xmlDocLicense, "//ExpirationDate");
        if (expDateNode != null) {
            String strExpirationDate = expDateNode.getTextContent().trim();
            long expirationDate;
            try {
                expirationDate = strExpirationDate.equals("") ? Long.MAX_VALUE : parseDate(strExpirationDate);
            } catch (ParseException ex) {
                throw new ServerException("Failed to read license xml.", ex);
            }
            return (expirationDate < (new Date()).getTime());
        }
        return false;
    }

    /**
     * Uses the cached flags when the same license text was checked within the last hour. For
     * example, after a check at 10:00, a call at 10:30 with the same text parses nothing, while a
     * call at 11:01 checks again.
     */
    public static void checkLicense(String license) throws ServerException, IOException {
        Calendar newTime = Calendar.getInstance ();
        newTime.setTime ( lastCheckTime.getTime() );
        newTime.add ( Calendar.HOUR, 1 );

        // The cache is also bypassed as soon as the license text differs from the last one
        // checked.
        if ( newTime.getTime ().getTime () < (new Date()).getTime() || !license.equals(lic) ) {

            org.w3c.dom.Document doc;

            DocumentBuilderFactory objDocFactory = DocumentBuilderFactory.newInstance ();
            objDocFactory.setNamespaceAware ( true );

            try {
                // Reject DOCTYPE declarations to prevent external entity resolution
                objDocFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder objDocBuilder = objDocFactory.newDocumentBuilder ();
                // The text is turned into bytes with the platform default charset before parsing.
                doc = objDocBuilder.parse(new ByteArrayInputStream(license.getBytes()));
            } catch (SAXException e) {
                throw new ServerException("Failed to read license xml.", e );
            } catch (ParserConfigurationException e) {
                throw new ServerException ( e );
            }

            // If checkValid or checkExpired throws, lic and lastCheckTime are not updated, so the
            // next call checks again.
            isValid = checkValid ( doc, license );
            isExpired = checkExpired(doc);
            lic = license;
            lastCheckTime.setTime ( new Date() );
        }
        if (!isValid) {
            throw new ServerException("Invalid license signature.");
        }

        if (isExpired) {
            throw new ServerException("License expired.");
        }
    }

    /**
     * Builds a new XPath factory for each lookup. It returns the first matching node, or null when
     * nothing matches.
     */
    private static Node selectNode(org.w3c.dom.Document doc, String expression) throws ServerException {
        try {
            XPathFactory factory = XPathFactory.newInstance();
            XPath xPath = factory.newXPath();
            XPathExpression xPathExpr = xPath.compile(expression);
            return (Node) xPathExpr.evaluate(doc, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new ServerException(e);
        }
    }
}
