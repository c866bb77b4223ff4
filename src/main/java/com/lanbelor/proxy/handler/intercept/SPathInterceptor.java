/*
 * Checks an XML resource against rules read from a CodeMap and reports the first rule that fails.
 * The constructor turns each map key into one of two rule types, each configured by a
 * comma-separated function string. A plain key becomes a single-path rule. A key prefixed with
 * RegExList: becomes a group rule built from another CodeMap of paths. The function string picks a
 * reader (node text or an attribute), a matcher and an expected value. evaluate runs all
 * single-path rules first and then the group rules, returning a failing response at the first
 * mismatch and a passing one only when every rule succeeds.
 */
package com.lanbelor.proxy.handler.intercept;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.interceptor.resources.InterceptorResource;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.contentfilter.AssertionContentFilter;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SPathInterceptor
{
    /**
     * Single-path rules, evaluated in the order the CodeMap keys were iterated at construction.
     */
    private ArrayList<SPathInterceptorItemMatchOne> items = new ArrayList<SPathInterceptorItemMatchOne>();
    /**
     * Group rules; each holds child reader items plus one matcher applied to their joined output.
     */
    private ArrayList<SPathInterceptorItemRegExRead> regExList = new ArrayList<SPathInterceptorItemRegExRead>();
    private ArchiveLogMessage log;
    private ProxyTransaction trans = null;

    public SPathInterceptor(CodeMap cm, ProxyTransaction trans) throws Exception
    {
        // Both fields are assigned before the loop because the inner item constructors read log
        // and trans from this outer instance.
        this.log = trans.log();
        this.trans = trans;
        Iterator<String> it = cm.keySet().iterator();
        while(it.hasNext())
        {
            String cn = it.next();
            // A key RegExList:X builds a group rule over the entries of CodeMap X, and its value
            // gives only the matcher and expected value.
            if(cn.startsWith("RegExList:"))
            {
                // For example, RegExList:ids leaves the map name ids.
                String key = cn.replaceAll("RegExList:", "");
                log.fine("SPathInterceptor create RegExList :" + cm.getName());
                regExList.add(new SPathInterceptorItemRegExRead(ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(key),
                        cm.getCIValue(cn, "null")));
            }
            else
            {
                // Any other key is itself the node path, and its value must hold reader, matcher
                // and expected value, since both parsers run for it.
                items.add(new SPathInterceptorItemMatchOne(cn, cm.getCIValue(cn, "null")));
            }
        }
    }

    /**
     * Returns a failing response naming the rule key and mismatch text for the first failing rule,
     * otherwise a passing one; with no rules at all it passes.
     */
    public SPathInterceptorResponse evaluate(InterceptorResource res) throws Exception
    {
        for(SPathInterceptorItemMatchOne i : items)
        {
            // The nodes that the rule's path selects in the resource; eval returns null on success
            // or a mismatch message.
            ArrayList<Node> val = XmlInspector.compareNodes(res.getResource(), i.cn);
            String rsp = i.eval(val);
            if(rsp != null)
            {
                return new SPathInterceptorResponse("NO MATCH [" + i.cnStr + "] - " + rsp, false);
            }
        }
        for(SPathInterceptorItemRegExRead iRoot : regExList)
        {
            String s = "";
            for(SPathInterceptorItemRegExRead i : iRoot.list)
            {
                ArrayList<Node> values = XmlInspector.compareNodes(res.getResource(), i.cn);
                // Each child's read output, already every node value followed by #, gets one more
                // #. For example, child A finding x and y and child B finding z gives x#y##z##,
                // which the root's matcher then tests as a whole.
                s += i.read(values) + "#";
            }
            String rsp = iRoot.eval(s);
            if(rsp != null)
            {
                return new SPathInterceptorResponse("NO MATCH [" + iRoot.cnStr + "] - " + rsp, false);
            }
        }
        return new SPathInterceptorResponse("all matched", true);
    }

    /**
     * Pairs the pass flag with its explanatory text; there are no setters.
     */
    public class SPathInterceptorResponse
    {
        private String reason;
        private boolean result;

        public SPathInterceptorResponse(String reason, boolean result)
        {
            this.reason = reason;
            this.result = result;
        }

        public String reason()
        {
            return reason;
        }

        public boolean result()
        {
            return result;
        }
    }

    /**
     * Serves two roles. A child, built from a path and function string, only reads node values
     * with its reader. A group root, built from a CodeMap, has no path or reader, only a matcher,
     * and owns the children in list.
     */
    class SPathInterceptorItemRegExRead extends SPathInterceptorItemBase
    {
        /**
         * Filled only by the CodeMap constructor; children leave it empty.
         */
        ArrayList<SPathInterceptorItemRegExRead> list = new ArrayList<SPathInterceptorItemRegExRead>();

        SPathInterceptorItemRegExRead(String cnStr, String functionStr) throws Exception
        {
            super(cnStr, functionStr);
            log.fine("SPathInterceptor create RegExItem :" + cnStr + ", functionStr :" + functionStr);
            parseReader();
        }

        SPathInterceptorItemRegExRead(CodeMap cm, String functionStr) throws Exception
        {
            // The leading " ," fills the reader slot so the matcher lands at values[1] and the
            // expected value at values[2]; e.g. regEx,^a#$ splits into " ", regEx and ^a#$.
            super(null, " ," + functionStr);
            log.fine("SPathInterceptor create RegExList :" + cm.getName() + ", functionStr :" + functionStr);
            parseMatcher();
            Iterator<String> it = cm.keySet().iterator();
            while(it.hasNext())
            {
                String key = it.next();
                // Each key of the referenced map is a child path and its value that child's
                // function string, of which only the reader field is used.
                list.add(new SPathInterceptorItemRegExRead(key, cm.getCIValue(key, "null")));
            }
        }

        /**
         * An empty node list yields an empty string.
         */
        private String read(ArrayList<Node> values) throws Exception
        {
            String s = "";
            for(Node n : values)
            {
                s += reader.read(n) + "#";
            }
            return s;
        }

        /**
         * Returns null when the joined string matches reqExVal and a message otherwise; this path
         * has no oneOf branch.
         */
        private String eval(String str) throws Exception
        {
            if(!match.match(str, reqExVal))
            {
                if(log.shouldLogFine())
                {
                    log.fine("SPathInterceptor MatchRegExList.eval - val '" + str + "', is <NOT> matching '" + reqExVal + "'");
                }
                return "value '" + str + "' did <NOT> match '" + reqExVal + "'";
            }
            else
            {
                if(log.shouldLogFine())
                {
                    log.fine("SPathInterceptor MatchRegExList.eval - val '" + str + "', <IS> matching '" + reqExVal + "'");
                }
            }
            return null;
        }
    }

    class SPathInterceptorItemMatchOne extends SPathInterceptorItemBase
    {
        SPathInterceptorItemMatchOne(String cnStr, String functionStr) throws Exception
        {
            super(cnStr, functionStr);
            log.fine("SPathInterceptor create OneMatch :" + cnStr + ", functionStr :" + functionStr);
            parseReader();
            parseMatcher();
        }

        /**
         * Without oneOf, every selected node must match and the first failing value is reported.
         * With oneOf, the first matching node returns null. An empty node list passes without
         * oneOf but fails with it, because the empty notMatched string is non-null and evaluate
         * treats any non-null result as a failure.
         */
        private String eval(ArrayList<Node> values) throws Exception
        {
            String notMatched = "";
            String val;
            boolean isMatching;
            boolean logFine = log.shouldLogFine();
            for(Node n : values)
            {
                val = reader.read(n);
                isMatching = match.match(val, reqExVal);
                if(oneOf)
                {
                    if(isMatching)
                    {
                        if(logFine)
                        {
                            log.fine("SPathInterceptor MatchOne.eval (oneOf) - val '" + val + "', <IS> matching reqEx '" + reqExVal + "'");
                        }
                        return null;
                    }
                    else
                    {
                        // Collects every failing value so the oneOf failure message lists them
                        // all, each ending in a comma and space.
                        notMatched += "value '" + val + "' did <NOT> match '" + reqExVal + "', ";
                        if(logFine)
                        {
                            log.fine("SPathInterceptor MatchOne.eval (oneOf-tmpResult) - val '" + val + "', is <NOT> matching '" + reqExVal + "'");
                        }
                    }
                }
                else if(!isMatching)
                {
                    if(logFine)
                    {
                        log.fine("SPathInterceptor MatchOne.eval - val '" + val + "', is <NOT> matching '" + reqExVal + "'");
                    }
                    return "value '" + val + "' did <NOT> match '" + reqExVal + "'";
                }
                else if(logFine)
                {
                    log.fine("SPathInterceptor MatchOne.eval - val '" + val + "', <IS> matching '" + reqExVal + "'");
                }
            }
            // Reached with oneOf set only when no node matched.
            if(oneOf)
            {
                return notMatched;
            }
            return null;
        }
    }

    /**
     * Parsed function string: values holds reader, matcher, expected value and, for actDate, a
     * date format; parseReader and parseMatcher fill reader, match, reqExVal and oneOf from it.
     */
    class SPathInterceptorItemBase
    {
        CNode cn;
        ReaderBase reader;
        MatchBase match;
        Object reqExVal;
        boolean oneOf = false;
        String[] values;
        String cnStr;

        SPathInterceptorItemBase(String cnStr, String functionStr) throws Exception
        {
            if(cnStr != null)
            {
                // cn stays null for group roots, which never query the document themselves.
                cn = new CNode(new CExpression(cnStr));
            }
            this.cnStr = cnStr;
            // String.split drops trailing empty fields, so a function string without a third field
            // makes values[2] fail in parseMatcher; no field can contain a comma.
            values = functionStr.split(",");
        }

        void parseReader() throws Exception
        {
            log.finest("SPathInterceptor parseReader - readerIs :" + values[0]);
            if(values[0].equals("text"))
            {
                reader = new TextReader();
            }
            else if(values[0].startsWith("attr."))
            {
                // For example, attr.code yields an AttrReader for the attribute code.
                reader = new AttrReader(values[0].replaceAll("attr.", ""));
            }
            else
            {
                throw new Exception("SPathInterceptorItem - reader :" + values[0] + ", is NOT supported");
            }
        }

        void parseMatcher() throws Exception
        {
            // The expected value goes through CfgMapper.rplc, then TOKEN and DOMAIN_ID_MAP
            // substitution, once at construction, so every evaluate reuses the resolved value.
            reqExVal = values[2];
            reqExVal = CfgMapper.rplc(reqExVal + "");
            if((reqExVal + "").indexOf("{TOKEN") != -1)
            {
                // TOKEN placeholders are filled from the transaction passed to the outer
                // constructor.
                reqExVal = AssertionContentFilter.rplcVariables(reqExVal+"", trans);
                log.fine("SPathInterceptor parseMatcher - TOKEN value replaced '" + reqExVal + "'");
            }
            if((reqExVal + "").indexOf("DOMAIN_ID_MAP:") != -1)
            {
                reqExVal = (reqExVal + "").replaceAll("DOMAIN_ID_MAP:", "");
                reqExVal = ProxyUtil.getPiDomainForOrgID(reqExVal + "", log);
                if((reqExVal + "").indexOf(":") != -1)
                {
                    // Keeps only the text after the first colon of the mapped domain; e.g. a:b:c
                    // becomes b:c.
                    reqExVal = (reqExVal + "").substring((reqExVal + "").indexOf(":") + 1);
                }
                log.fine("SPathInterceptor parseMatcher -  DOMAIN_ID_MAP value replaced '" + reqExVal + "'");
            }
            // A matcher name ending in oneOf, such as eq.oneOf or eqoneOf, sets oneOf and is cut
            // down to eq before the lookup below.
            if(values[1].endsWith("oneOf"))
            {
                oneOf = true;
                values[1] = values[1].replaceAll(".oneOf", "");
                values[1] = values[1].replaceAll("oneOf", "");
            }
            log.finest("SPathInterceptor parseMatcher - reqExVal is '" + reqExVal + "', oneOf :" + oneOf + ", usedMatcher :" + values[1]);
            if(values[1].equals("eqCs"))
            {
                match = new EqualCs();
            }
            else if(values[1].equals("eq"))
            {
                match = new Equal();
            }
            else if(values[1].equals("regExCs"))
            {
                match = new RegExCsMatch();
            }
            else if(values[1].equals("regEx"))
            {
                match = new RegExMatch();
            }
            else if(values[1].equals("int"))
            {
                match = new IntMatch();
            }
            else if(values[1].equals("actDate"))
            {
                // actDate takes the range from values[2] and the date format from values[3]; the
                // configured value passed to match is then ignored.
                match = new DateRange(values[2], values[3]);
            }
            else
            {
                throw new Exception("SPathInterceptorItem - matcher :" + values[1] + ", is NOT supported");
            }
        }
    }

    /**
     * The default match throws, so each matcher chosen in parseMatcher overrides it.
     */
    class MatchBase
    {
        public boolean match(Object value, Object cfg) throws Exception
        {
            throw new Exception("please overwrite match");
        }
    }

    class EqualCs extends MatchBase
    {
        EqualCs()
        {
            super();
        }

        public boolean match(Object value, Object cfg) throws Exception
        {
            // Case-sensitive Object.equals with the configured value as receiver.
            return cfg.equals(value);
        }
    }

    class Equal extends MatchBase
    {
        Equal()
        {
            super();
        }

        public boolean match(Object value, Object cfg) throws Exception
        {
            // Compares lower-cased string forms; a null on either side becomes the text null.
            return (value + "").toLowerCase().equals((cfg + "").toLowerCase());
        }
    }

    class RegExCsMatch extends MatchBase
    {
        RegExCsMatch()
        {
            super();
        }

        public boolean match(Object value, Object cfg) throws Exception
        {
            // String.matches needs the whole value to match, case-sensitively.
            return (value + "").matches(cfg + "");
        }
    }

    class RegExMatch extends MatchBase
    {
        RegExMatch()
        {
            super();
        }

        /**
         * Case-insensitive, done by compiling the pattern with case-insensitive flags before a
         * whole-string match.
         */
        @Override
        public boolean match(Object value, Object cfg) throws Exception
        {
            return Pattern.compile(cfg + "", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(value + "").matches();
        }
    }

    class IntMatch extends MatchBase
    {
        IntMatch()
        {
            super();
        }

        /**
         * cfg is an optional operator followed by an integer; e.g. value 7 with >=5 gives true,
         * with <5 false. Non-numeric text on either side makes parseInt throw
         * NumberFormatException.
         */
        public boolean match(Object valueStr, Object cfgStr) throws Exception
        {
            if(valueStr == null)
            {
                return false;
            }
            int value = Integer.parseInt(valueStr + "");
            String cfg = cfgStr + "";
            // two-character operators are checked before their one-character prefixes
            if(cfg.startsWith("="))
            {
                return value == Integer.parseInt(cfg.substring(1));
            }
            else if(cfg.startsWith(">="))
            {
                return value >= Integer.parseInt(cfg.substring(2));
            }
            else if(cfg.startsWith(">"))
            {
                return value > Integer.parseInt(cfg.substring(1));
            }
            else if(cfg.startsWith("<="))
            {
                return value <= Integer.parseInt(cfg.substring(2));
            }
            else if(cfg.startsWith("<"))
            {
                return value < Integer.parseInt(cfg.substring(1));
            }
            else if(cfg.startsWith("!="))
            {
                return value != Integer.parseInt(cfg.substring(2));
            }
            // No operator prefix means equality, e.g. cfg 5.
            return value == Integer.parseInt(cfg);
        }
    }

    class DateRange extends MatchBase
    {
        /**
         * Cutoff instant, computed once when the matcher is built, not at each evaluation.
         */
        DateTime dt = new DateTime();
        SimpleDateFormat df = null;

        public DateRange(String DateRange, String dateFormat)
        {
            super();
            df = new SimpleDateFormat(dateFormat);
            // DateRange is an amount with an optional unit suffix; e.g. 3.week moves the cutoff
            // back three weeks, and a bare 3 means three days.
            if(DateRange.endsWith(".day"))
            {
                dt = dt.minusDays(Integer.parseInt(DateRange.replaceAll(".day", "")));
            }
            else if(DateRange.endsWith(".week"))
            {
                dt = dt.minusWeeks(Integer.parseInt(DateRange.replaceAll(".week", "")));
            }
            else if(DateRange.endsWith(".month"))
            {
                dt = dt.minusMonths(Integer.parseInt(DateRange.replaceAll(".month", "")));
            }
            else if(DateRange.endsWith(".year"))
            {
                dt = dt.minusYears(Integer.parseInt(DateRange.replaceAll(".year", "")));
            }
            else if(DateRange.endsWith(".hour"))
            {
                dt = dt.minusHours(Integer.parseInt(DateRange.replaceAll(".hour", "")));
            }
            else if(DateRange.endsWith(".minute"))
            {
                dt = dt.minusMinutes(Integer.parseInt(DateRange.replaceAll(".minute", "")));
            }
            else if(DateRange.endsWith(".second"))
            {
                dt = dt.minusSeconds(Integer.parseInt(DateRange.replaceAll(".second", "")));
            }
            else
            {
                dt = dt.minusDays(Integer.parseInt(DateRange));
            }
        }

        @Override
        public boolean match(Object value, Object dontCare) throws Exception
        {
            // Passes when the parsed date is at or after the cutoff; text that the format cannot
            // parse makes parse throw ParseException.
            return df.parse(value + "").getTime() >= dt.getMillis();
        }
    }

    class ReaderBase
    {
        /**
         * The default read throws, so each reader chosen in parseReader overrides it.
         */
        public String read(Node value) throws Exception
        {
            throw new Exception("please overwrite read");
        }
    }

    class TextReader extends ReaderBase
    {
        TextReader()
        {
            super();
        }

        public String read(Node value) throws Exception
        {
            // getTextContent concatenates the text of the node and all its descendants.
            return value.getTextContent();
        }
    }

    class AttrReader extends ReaderBase
    {
        String attr = null;

        AttrReader(String attr)
        {
            super();
            this.attr = attr;
        }

        public String read(Node value) throws Exception
        {
            // Selected nodes must be elements for the cast; DOM getAttribute returns an empty
            // string when the attribute is absent.
            return ((Element)value).getAttribute(attr);
        }
    }
}
