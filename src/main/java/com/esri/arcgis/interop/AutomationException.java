/*
 * Turns failures into exceptions that carry an unsigned 32-bit COM status code as a long, a source
 * text and a description text, and formats them as "AutomationException: 0x<hex> - <description>
 * in '<source>'". Callers can pass a code, source and description directly, wrap any Throwable, or
 * pass only a code and let the description come from the static messages table, which the static
 * initializer fills once when the class loads. generateExceptionFor is the central conversion
 * path: it unwraps reflection wrappers, gives the class-wide interceptor first say, passes
 * existing AutomationExceptions through, and wraps everything else with its stack trace as source.
 * The interceptor and the table are static, so one setting and one table serve every caller.
 */
package com.esri.arcgis.interop;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Thrown by methods to indicate that a failure has occurred in the ArcObjects.
 * Carries a COM (HRESULT) error code, a source and a description.
 */
public class AutomationException extends IOException {

/** Default serial version uid. */
	public static final long serialVersionUID = 1;

/** Hex String code identifying no error occurred. */
static final long S_OK =0;
/** Hex String code identifying success with a false result. */
static final long S_FALSE=1;

/** Hex String code identifying unknown property name (a mapped COM ID). */
static final long DISP_E_UNKNOWNNAME=2147614726L; // 0x80020006
/** Hex String code identifying no named arguments. */
static final long DISP_E_NONAMEDARGS=2147614727L; // 0x80020007
/** Hex String code identifying exception occurred* */
static final long DISP_E_EXCEPTION    =2147614729L;    // 0x80020009
/** Hex String code identifying type mismatch. */
static final long DISP_E_TYPEMISMATCH =2147614725L;    // 0x80020005
/** Hex String code identifying bad index. */
static final long DISP_E_BADINDEX     =2147614731L;    // 0x8002000b
/** Hex String code identifying invalid information, perhaps bad COM interface pointer. */
static final long RPC_E_INVALID_IPID  =2147549459L;    // 0x80010113
/** Hex String code identifying a procedure number out of range on the remote side. */
static final long RPC_S_PROCNUM_OUT_OF_RANGE =1745L; // 0x000006d1
/** Hex String code identifying unexpected remote exception. */
static final long RPC_S_INTERNAL_ERROR       =1766L; // 0x000006e6
/** Hex String code identifying unexpected error. */
static final long RPC_E_UNEXPECTED           =2147614719L; // 0x8001ffff
/** Hex String code identifying object has been destroyed. */
static final long RPC_E_INVALID_OXID         =2147944310L; // 0x80070776
/** Hex String code identifying argument not found. */
static final long DISP_E_PARAMNOTFOUND=2147614724L;  // 0x80020004
/** Hex String code identifying a server fault. */
static final long RPC_E_SERVERFAULT  =2147549445L; // 0x80010105
/** Hex String code identifying invalid set, perhaps assignment to wrong object */
static final long RPC_E_INVALID_SET  =2147944312L; // 0x80070778

/** No such interface supported, Hex String E_NOINTERFACE	0x80004002 */
static final long E_NOINTERFACE = 2147500034L;
/** See E_NOINTERFACE. */
static final long E_NOINTERFACE2 = 2147483652L; // 0x80000004


/**
 * These constants, like the documented ones above, hold 32-bit values in a long so a set high bit
 * stays positive: 0x80004001 read as an int would be negative, but as the long 2147500033 it
 * prints through Long.toHexString as 80004001 and matches its Long key in messages. E_NOTIMPL
 * (2147500033) and MK_E_NOOBJECT (2147745801) both have entries in that table, so the code-only
 * constructors give them a description.
 */
static final long RPC_E_INVALID_OBJECT=2147549460L;  // 0x80010114
static final long E_NOTIMPL=2147500033L; // 0x80004001
static final long MK_E_NOOBJECT=2147745801L; // 0x80040009
/**
 * E_UNEXPECTED (0x8000ffff) and RPC_E_UNEXPECTED (0x8001ffff) differ by one bit and are separate
 * codes; each has its own table entry, 2147549183 and 2147614719 respectively.
 */
static final long E_UNEXPECTED =2147549183L;   // 0x8000ffff
static final long BAD_DCOM_VERSION=2147942672L; // 0x80070110
static final long RPC_E_ACCESS_DENIED =2147549467L;  // 0x8001011b
static final long RPC_E_CALL_REJECTED =2147549185L;  // 0x80010001

/** A general string identifying the source of the error, sometimes a stack trace. */
String source;
/** A string describing, in words, the COM Description of the error.  */
String description;
/** A hex code associated with the error. */
long code;

/** A Hashtable used to look up the description of an error given its COM
 * hex code equivalent.
 */
static Hashtable messages = new Hashtable();

/**
 * Null until setExceptionInterceptor is called, and null again if it is called with null;
 * generateExceptionFor skips the interceptor step while it is null.
 */
static ExceptionInterceptor exceptionInterceptor;

/**
 * Gets the source of the error.
 * @return String error source.
 */
public String getSource() {
	// Either the caller's text or, for exceptions built from a Throwable, the full printed stack
	// trace of that Throwable.
	return source;
}

/**
 * Gets the description associated with this exception.
 * @return String description.
 */
public String getDescription() {
	// Can be null only when the public three-argument constructor receives null; the
	// package-private constructors turn a null or unknown-code description into an empty string.
	return description;
}

/**
 * Gets the (HRESULT) error code.  The error code is the COM equivalent
 * error code used to describe the error.
 * @return long Error code responsible for the error. This return HRESULT error code as a long.
 */
public long getCode() {
	// The value is the unsigned form, so compare against long literals: getCode() == 0x80004002L
	// is true for E_NOINTERFACE, while the int literal 0x80004002 widens to -2147467262 and never
	// matches.
	return code;
}

/**
 * Overrides Throwable.toString, which printStackTrace also uses for its header line, so printed
 * traces show the hex code and description rather than the class name and super message.
 */
public String toString() {
	// Long.toHexString prints lowercase without leading zeros: code 2147614729 gives "0x80020009"
	// and code 5 gives "0x5"; a null description prints as "null".
	String s = "AutomationException: 0x" +
		Long.toHexString(code)+ " - " + description;
	// The quoted source is added only when it is non-empty, so code 5, description "x" and source
	// "" give "AutomationException: 0x5 - x".
	if (source != null && source.length() > 0){
		s += " in \'" + source + "\'";
	}
	return s;
}

/**
 * Constructor with error information.
 * @param code long HRESULT error code details the problem that occurred.
 * @param source String (application) source of the error, perhaps the class name where the error occurred.
 * @param description error description detailing the error.
 */
public AutomationException(long code, String source, String description) {
	// The superclass message, returned by getMessage, is fixed here from the description; changing
	// fields later does not change it.
	super("AutomationException: "+ description);
	this.code = code;
	this.source = source;
	this.description = description;
}

/**
 * Constructor creating an AutomationException from any Throwable,
 * using its stack trace as source.
 */
public AutomationException ( Throwable e )

{
        // The code is always DISP_E_EXCEPTION here, whatever the Throwable's type;
        // generateExceptionFor, by contrast, gives IllegalArgumentException a type-mismatch code.
        code = DISP_E_EXCEPTION ;
        // The stack trace is printed into an in-memory writer so it can be kept as text in source
        // rather than written to a console.
        java.io.StringWriter stringWriter = new java.io.StringWriter();
        java.io.PrintWriter writer = new java.io.PrintWriter(stringWriter);
        e.printStackTrace(writer);
        // Concatenating with "" calls StringWriter.toString, which returns everything
        // printStackTrace wrote.
        source = stringWriter + "";
        // Uses the Throwable's toString, so the class name comes first, e.g.
        // "java.lang.IllegalStateException: bad state".
        description = e + "";
}

/**
 * Package-private; it changes only the code field, so toString and getCode show the new value
 * while getMessage keeps the text set at construction.
 */
void setCode(long code) {
	this.code = code;
}

/**
 * Sets the exception handler which will handle
 * exceptions thrown during processing of Automation method calls.
 *
 * @param eh ExceptionInterceptor object
 */
public static void setExceptionInterceptor(ExceptionInterceptor eh) {
    // One static slot serves the whole class, so the last handler set replaces any earlier one for
    // every later call to generateExceptionFor.
    exceptionInterceptor = eh;
}

/**
 * Converts any Throwable into an AutomationException by trying, in order, the interceptor, a
 * pass-through for existing AutomationExceptions, and a generic wrap; it never returns null, since
 * the last step always builds a new exception.
 */
static AutomationException generateExceptionFor(Throwable e) {
	// Reflection reports an exception thrown by an invoked method as an InvocationTargetException;
	// only this one level is unwrapped, so the rest of the method, including the interceptor, sees
	// the inner cause.
	if (e instanceof java.lang.reflect.InvocationTargetException){
		e = ((java.lang.reflect.InvocationTargetException)e).getTargetException();
	}
    // handle exceptions using an exception handler
    AutomationException ae = null;
    // The interceptor is read once here and is offered every throwable, including ones that are
    // already AutomationExceptions, so it can replace those too.
    if ( exceptionInterceptor != null )
    {
           ae = exceptionInterceptor.handleException(e);
    }

    // A null result from the interceptor means it declined, and the built-in handling below runs
    // instead.
    if ( ae != null )
    {
        return ae;
    }

	// An existing AutomationException is returned as the same instance, keeping its code, source
	// and description.
	if (e instanceof AutomationException) {
		return (AutomationException)e;
	}

	// Wrap any other exception, with its stack trace as source
	java.io.StringWriter stringWriter = new java.io.StringWriter();
	// The stack trace of the unwrapped throwable becomes the source text, as in the Throwable
	// constructor.
	java.io.PrintWriter writer = new java.io.PrintWriter(stringWriter);
	e.printStackTrace(writer);
	String source = stringWriter.toString();
	// A null or empty message falls back to the throwable's toString, so new
	// NullPointerException() with no message yields "java.lang.NullPointerException".
	String desc = e.getMessage();
	if (desc == null || desc.length() == 0)
		desc = e + "";
	long errorCode;
	// instanceof also matches subclasses, so a NumberFormatException gets DISP_E_TYPEMISMATCH
	// (0x80020005); every other type gets DISP_E_EXCEPTION (0x80020009).
	if (e instanceof IllegalArgumentException){
		errorCode = DISP_E_TYPEMISMATCH;
	}else{
		errorCode = DISP_E_EXCEPTION;
	}
	// The public constructor is used with the description passed in directly, so the messages
	// table plays no part in this path.
	AutomationException ex = new AutomationException(errorCode, source, desc);
	return ex;
}


/**
 * Arguments come in the order source, message, code, unlike the public constructor's code, source,
 * description; both take two Strings and a long, so swapped arguments can still compile against
 * the wrong overload if the types happen to line up.
 */
AutomationException(String source, String message, long code) {
	// call super with the message as given
	super("AutomationException: "+ message);
	// the stored description has to be non-null
	if (message == null)
		message = "";
	// now store the values
       	this.source =source;
       	// By this point a null message has become "", so the stored description is never null on
       	// this path, although the superclass message was already built from the original value and
       	// reads "AutomationException: null" in that case.
       	this.description =message;
       	this.code =code;
}

AutomationException(long code, String source){
	// The key must be a Long, because Hashtable matches keys with equals and an Integer key never
	// equals a Long; an unregistered code gets null here, which the delegated constructor turns
	// into an empty description, e.g. code 42 gives "AutomationException: 0x2a - ".
	this(source,(String) messages.get(new Long(code)),code);
}

/** Constructor that takes only an integer error code. */
AutomationException(long code) {
	// Passes an empty source, so toString leaves out the quoted source suffix.
	this(code,"");
}

static { // Message placed into each of the errors thrown

  // Runs once when the class is first loaded, before any constructor can look up a code, so the
  // table is filled by the time the code-only constructors use it; every key is boxed as a Long to
  // match the lookup.
  messages.put(new Long(5),Strings._5L); messages.put(new Long(12),Strings._12L); messages.put(new Long(14),Strings._14L); messages.put(new Long(32),Strings._32L); messages.put(new Long(33),Strings._33L); messages.put(new Long(58),Strings._58L); messages.put(new Long(59),Strings._59L); messages.put(new Long(64),Strings._64L); messages.put(new Long(65),Strings._65L);
  messages.put(new Long(67),Strings._67L); messages.put(new Long(68),Strings._68L); messages.put(new Long(69),Strings._69L); messages.put(new Long(70),Strings._70L); messages.put(new Long(71),Strings._71L); messages.put(new Long(86),Strings._86L); messages.put(new Long(89),Strings._89L); messages.put(new Long(100),Strings._100L); messages.put(new Long(101),Strings._101L); messages.put(new Long(102),Strings._102L); messages.put(new Long(103),Strings._103L);
  messages.put(new Long(109),Strings._109L); messages.put(new Long(111),Strings._111L); messages.put(new Long(230),Strings._230L); messages.put(new Long(231),Strings._231L); messages.put(new Long(232),Strings._232L); messages.put(new Long(233),Strings._233L); messages.put(new Long(234),Strings._234L); messages.put(new Long(240),Strings._240L);
  messages.put(new Long(995),Strings._995L); messages.put(new Long(996),Strings._996L); messages.put(new Long(997),Strings._997L); messages.put(new Long(998),Strings._998L); messages.put(new Long(1001),Strings._1001L); messages.put(new Long(1056),Strings._1056L); messages.put(new Long(1057),Strings._1057L);
  messages.put(new Long(1058),Strings._1058L); messages.put(new Long(1059),Strings._1059L); messages.put(new Long(1060),Strings._1060L); messages.put(new Long(1061),Strings._1061L); messages.put(new Long(1062),Strings._1062L); messages.put(new Long(1064),Strings._1064L); messages.put(new Long(1067),Strings._1067L);
  messages.put(new Long(1069),Strings._1069L); messages.put(new Long(1070),Strings._1070L); messages.put(new Long(1114),Strings._1114L); messages.put(new Long(1115),Strings._1115L); messages.put(new Long(1150),Strings._1150L); messages.put(new Long(1151),Strings._1151L); messages.put(new Long(1152),Strings._1152L);
  messages.put(new Long(1153),Strings._1153L); messages.put(new Long(1154),Strings._1154L); messages.put(new Long(2202),Strings._2202L); messages.put(new Long(2250),Strings._2250L); messages.put(new Long(2401),Strings._2401L); messages.put(new Long(2402),Strings._2402L); messages.put(new Long(2404),Strings._2404L);
  messages.put(new Long(1200),Strings._1200L); messages.put(new Long(1201),Strings._1201L); messages.put(new Long(1203),Strings._1203L); messages.put(new Long(1204),Strings._1204L); messages.put(new Long(1205),Strings._1205L); messages.put(new Long(1206),Strings._1206L); messages.put(new Long(1209),Strings._1209L); messages.put(new Long(1210),Strings._1210L);
  messages.put(new Long(1211),Strings._1211L); messages.put(new Long(1212),Strings._1212L); messages.put(new Long(1213),Strings._1213L); messages.put(new Long(1214),Strings._1214L); messages.put(new Long(1216),Strings._1216L); messages.put(new Long(1217),Strings._1217L); messages.put(new Long(1218),Strings._1218L); messages.put(new Long(1219),Strings._1219L); messages.put(new Long(1220),Strings._1220L); messages.put(new Long(1221),Strings._1221L);
  messages.put(new Long(1222),Strings._1222L); messages.put(new Long(1223),Strings._1223L); messages.put(new Long(1225),Strings._1225L); messages.put(new Long(1226),Strings._1226L); messages.put(new Long(1228),Strings._1228L); messages.put(new Long(1229),Strings._1229L); messages.put(new Long(1230),Strings._1230L); messages.put(new Long(1231),Strings._1231L); messages.put(new Long(1232),Strings._1232L); messages.put(new Long(1233),Strings._1233L);
  messages.put(new Long(1234),Strings._1234L); messages.put(new Long(1235),Strings._1235L); messages.put(new Long(1236),Strings._1236L); messages.put(new Long(1237),Strings._1237L); messages.put(new Long(1238),Strings._1238L); messages.put(new Long(1239),Strings._1239L); messages.put(new Long(1240),Strings._1240L); messages.put(new Long(1241),Strings._1241L); messages.put(new Long(1242),Strings._1242L); messages.put(new Long(1243),Strings._1243L); messages.put(new Long(1244),Strings._1244L);
  messages.put(new Long(1245),Strings._1245L); messages.put(new Long(1300),Strings._1300L); messages.put(new Long(1301),Strings._1301L); messages.put(new Long(1302),Strings._1302L); messages.put(new Long(1303),Strings._1303L); messages.put(new Long(1304),Strings._1304L); messages.put(new Long(1305),Strings._1305L); messages.put(new Long(1306),Strings._1306L); messages.put(new Long(1307),Strings._1307L); messages.put(new Long(1308),Strings._1308L); messages.put(new Long(1309),Strings._1309L);
  messages.put(new Long(1310),Strings._1310L); messages.put(new Long(1311),Strings._1311L); messages.put(new Long(1312),Strings._1312L); messages.put(new Long(1313),Strings._1313L); messages.put(new Long(1314),Strings._1314L); messages.put(new Long(1315),Strings._1315L); messages.put(new Long(1316),Strings._1316L); messages.put(new Long(1317),Strings._1317L); messages.put(new Long(1318),Strings._1318L); messages.put(new Long(1319),Strings._1319L); messages.put(new Long(1320),Strings._1320L);
  messages.put(new Long(1321),Strings._1321L); messages.put(new Long(1322),Strings._1322L); messages.put(new Long(1323),Strings._1323L); messages.put(new Long(1324),Strings._1324L); messages.put(new Long(1325),Strings._1325L); messages.put(new Long(1326),Strings._1326L); messages.put(new Long(1327),Strings._1327L); messages.put(new Long(1328),Strings._1328L); messages.put(new Long(1329),Strings._1329L); messages.put(new Long(1330),Strings._1330L); messages.put(new Long(1331),Strings._1331L);
  messages.put(new Long(1332),Strings._1332L); messages.put(new Long(1333),Strings._1333L); messages.put(new Long(1334),Strings._1334L); messages.put(new Long(1335),Strings._1335L); messages.put(new Long(1336),Strings._1336L); messages.put(new Long(1337),Strings._1337L); messages.put(new Long(1338),Strings._1338L); messages.put(new Long(1340),Strings._1340L); messages.put(new Long(1341),Strings._1341L); messages.put(new Long(1342),Strings._1342L); messages.put(new Long(1343),Strings._1343L);
  messages.put(new Long(1344),Strings._1344L); messages.put(new Long(1345),Strings._1345L); messages.put(new Long(1346),Strings._1346L); messages.put(new Long(1347),Strings._1347L); messages.put(new Long(1348),Strings._1348L); messages.put(new Long(1349),Strings._1349L); messages.put(new Long(1350),Strings._1350L); messages.put(new Long(1351),Strings._1351L); messages.put(new Long(1352),Strings._1352L); messages.put(new Long(1353),Strings._1353L); messages.put(new Long(1354),Strings._1354L);
  messages.put(new Long(1355),Strings._1355L); messages.put(new Long(1356),Strings._1356L); messages.put(new Long(1357),Strings._1357L); messages.put(new Long(1358),Strings._1358L); messages.put(new Long(1359),Strings._1359L); messages.put(new Long(1360),Strings._1360L); messages.put(new Long(1361),Strings._1361L); messages.put(new Long(1362),Strings._1362L); messages.put(new Long(1363),Strings._1363L); messages.put(new Long(1364),Strings._1364L); messages.put(new Long(1365),Strings._1365L);
  messages.put(new Long(1366),Strings._1366L); messages.put(new Long(1367),Strings._1367L); messages.put(new Long(1368),Strings._1368L); messages.put(new Long(1369),Strings._1369L); messages.put(new Long(1370),Strings._1370L); messages.put(new Long(1371),Strings._1371L); messages.put(new Long(1372),Strings._1372L); messages.put(new Long(1373),Strings._1373L); messages.put(new Long(1374),Strings._1374L); messages.put(new Long(1375),Strings._1375L); messages.put(new Long(1376),Strings._1376L);
  messages.put(new Long(1377),Strings._1377L); messages.put(new Long(1378),Strings._1378L); messages.put(new Long(1379),Strings._1379L); messages.put(new Long(1380),Strings._1380L); messages.put(new Long(1381),Strings._1381L); messages.put(new Long(1382),Strings._1382L); messages.put(new Long(1383),Strings._1383L); messages.put(new Long(1384),Strings._1384L); messages.put(new Long(1385),Strings._1385L); messages.put(new Long(1386),Strings._1386L); messages.put(new Long(1387),Strings._1387L);
  messages.put(new Long(1388),Strings._1388L); messages.put(new Long(1389),Strings._1389L); messages.put(new Long(1390),Strings._1390L); messages.put(new Long(1391),Strings._1391L); messages.put(new Long(1392),Strings._1392L); messages.put(new Long(1393),Strings._1393L); messages.put(new Long(1394),Strings._1394L); messages.put(new Long(1395),Strings._1395L); messages.put(new Long(1459),Strings._1459L); messages.put(new Long(1460),Strings._1460L); messages.put(new Long(1700),Strings._1700L);
  messages.put(new Long(1701),Strings._1701L); messages.put(new Long(1702),Strings._1702L); messages.put(new Long(1703),Strings._1703L); messages.put(new Long(1704),Strings._1704L); messages.put(new Long(1705),Strings._1705L); messages.put(new Long(1706),Strings._1706L); messages.put(new Long(1707),Strings._1707L); messages.put(new Long(1708),Strings._1708L); messages.put(new Long(1709),Strings._1709L); messages.put(new Long(1710),Strings._1710L);
  messages.put(new Long(1711),Strings._1711L); messages.put(new Long(1712),Strings._1712L); messages.put(new Long(1713),Strings._1713L); messages.put(new Long(1714),Strings._1714L); messages.put(new Long(1715),Strings._1715L); messages.put(new Long(1716),Strings._1716L); messages.put(new Long(1717),Strings._1717L); messages.put(new Long(1718),Strings._1718L); messages.put(new Long(1719),Strings._1719L); messages.put(new Long(1720),Strings._1720L); messages.put(new Long(1721),Strings._1721L);
  messages.put(new Long(1722),Strings._1722L); messages.put(new Long(1723),Strings._1723L); messages.put(new Long(1724),Strings._1724L); messages.put(new Long(1725),Strings._1725L); messages.put(new Long(1726),Strings._1726L); messages.put(new Long(1727),Strings._1727L); messages.put(new Long(1728),Strings._1728L); messages.put(new Long(1730),Strings._1730L); messages.put(new Long(1732),Strings._1732L); messages.put(new Long(1733),Strings._1733L); messages.put(new Long(1734),Strings._1734L);
  messages.put(new Long(1735),Strings._1735L); messages.put(new Long(1736),Strings._1736L); messages.put(new Long(1737),Strings._1737L); messages.put(new Long(1739),Strings._1739L); messages.put(new Long(1740),Strings._1740L); messages.put(new Long(1741),Strings._1741L); messages.put(new Long(1742),Strings._1742L); messages.put(new Long(1743),Strings._1743L); messages.put(new Long(1744),Strings._1744L); messages.put(new Long(1745),Strings._1745L); messages.put(new Long(1746),Strings._1746L);
  messages.put(new Long(1747),Strings._1747L); messages.put(new Long(1748),Strings._1748L); messages.put(new Long(1749),Strings._1749L); messages.put(new Long(1750),Strings._1750L); messages.put(new Long(1751),Strings._1751L); messages.put(new Long(1752),Strings._1752L); messages.put(new Long(1753),Strings._1753L); messages.put(new Long(1754),Strings._1754L); messages.put(new Long(1755),Strings._1755L); messages.put(new Long(1756),Strings._1756L); messages.put(new Long(1757),Strings._1757L);
  messages.put(new Long(1758),Strings._1758L); messages.put(new Long(1759),Strings._1759L); messages.put(new Long(1760),Strings._1760L); messages.put(new Long(1761),Strings._1761L); messages.put(new Long(1762),Strings._1762L); messages.put(new Long(1763),Strings._1763L); messages.put(new Long(1764),Strings._1764L); messages.put(new Long(1765),Strings._1765L); messages.put(new Long(1766),Strings._1766L); messages.put(new Long(1767),Strings._1767L); messages.put(new Long(1768),Strings._1768L);
  messages.put(new Long(1769),Strings._1769L); messages.put(new Long(1770),Strings._1770L); messages.put(new Long(1771),Strings._1771L); messages.put(new Long(1772),Strings._1772L); messages.put(new Long(1773),Strings._1773L); messages.put(new Long(1774),Strings._1774L); messages.put(new Long(1775),Strings._1775L); messages.put(new Long(1777),Strings._1777L); messages.put(new Long(1778),Strings._1778L); messages.put(new Long(1779),Strings._1779L); messages.put(new Long(1780),Strings._1780L);
  messages.put(new Long(1781),Strings._1781L); messages.put(new Long(1782),Strings._1782L); messages.put(new Long(1783),Strings._1783L); messages.put(new Long(1784),Strings._1784L); messages.put(new Long(1785),Strings._1785L); messages.put(new Long(1786),Strings._1786L); messages.put(new Long(1787),Strings._1787L); messages.put(new Long(1788),Strings._1788L); messages.put(new Long(1789),Strings._1789L); messages.put(new Long(1790),Strings._1790L); messages.put(new Long(1791),Strings._1791L);
  messages.put(new Long(1792),Strings._1792L); messages.put(new Long(1793),Strings._1793L); messages.put(new Long(1794),Strings._1794L); messages.put(new Long(1795),Strings._1795L); messages.put(new Long(1796),Strings._1796L); messages.put(new Long(1797),Strings._1797L); messages.put(new Long(1798),Strings._1798L); messages.put(new Long(1799),Strings._1799L); messages.put(new Long(1800),Strings._1800L); messages.put(new Long(1801),Strings._1801L); messages.put(new Long(1802),Strings._1802L);
  messages.put(new Long(1803),Strings._1803L); messages.put(new Long(1804),Strings._1804L); messages.put(new Long(1805),Strings._1805L); messages.put(new Long(1806),Strings._1806L); messages.put(new Long(1807),Strings._1807L); messages.put(new Long(1808),Strings._1808L); messages.put(new Long(1809),Strings._1809L); messages.put(new Long(1810),Strings._1810L); messages.put(new Long(1811),Strings._1811L); messages.put(new Long(1812),Strings._1812L); messages.put(new Long(1813),Strings._1813L);
  messages.put(new Long(1814),Strings._1814L); messages.put(new Long(1815),Strings._1815L); messages.put(new Long(1816),Strings._1816L); messages.put(new Long(1817),Strings._1817L); messages.put(new Long(1818),Strings._1818L); messages.put(new Long(1819),Strings._1819L); messages.put(new Long(1820),Strings._1820L); messages.put(new Long(1821),Strings._1821L); messages.put(new Long(1822),Strings._1822L); messages.put(new Long(1823),Strings._1823L); messages.put(new Long(1824),Strings._1824L);
  messages.put(new Long(1825),Strings._1825L); messages.put(new Long(1826),Strings._1826L); messages.put(new Long(1827),Strings._1827L); messages.put(new Long(1828),Strings._1828L); messages.put(new Long(1829),Strings._1829L); messages.put(new Long(1830),Strings._1830L); messages.put(new Long(1831),Strings._1831L); messages.put(new Long(1832),Strings._1832L); messages.put(new Long(1898),Strings._1898L); messages.put(new Long(1899),Strings._1899L); messages.put(new Long(1900),Strings._1900L);
  messages.put(new Long(1901),Strings._1901L); messages.put(new Long(1902),Strings._1902L); messages.put(new Long(1903),Strings._1903L); messages.put(new Long(1904),Strings._1904L); messages.put(new Long(1905),Strings._1905L); messages.put(new Long(1906),Strings._1906L); messages.put(new Long(1907),Strings._1907L); messages.put(new Long(1908),Strings._1908L); messages.put(new Long(1909),Strings._1909L); messages.put(new Long(1910),Strings._1910L); messages.put(new Long(1911),Strings._1911L);
  // From the fourth entry on, keys are values above 2^31 written with an L suffix, e.g.
  // 2147549183, which is 0x8000ffff and the value E_UNEXPECTED holds; the Strings field names
  // spell out each key in hex.
  messages.put(new Long(1912),Strings._1912L); messages.put(new Long(1913),Strings._1913L); messages.put(new Long(6118),Strings._6118L); messages.put(new Long(2147549183L),Strings._0X8000FFFFL); messages.put(new Long(2147500033L),Strings._0X80004001L); messages.put(new Long(2147942414L),Strings._0X8007000EL); messages.put(new Long(2147942487L),Strings._0X80070057L); messages.put(new Long(2147500034L),Strings._0X80004002L); messages.put(new Long(2147500035L),Strings._0X80004003L);
  messages.put(new Long(2147942406L),Strings._0X80070006L); messages.put(new Long(2147500036L),Strings._0X80004004L); messages.put(new Long(2147500037L),Strings._0X80004005L); messages.put(new Long(2147942405L),Strings._0X80070005L); messages.put(new Long(2147483649L),Strings._0X80000001L); messages.put(new Long(2147483650L),Strings._0X80000002L); messages.put(new Long(2147483651L),Strings._0X80000003L);
  // 2147483652 here is the same value as E_NOINTERFACE2, so that constant also has a description
  // available through the code-only constructors.
  messages.put(new Long(2147483652L),Strings._0X80000004L); messages.put(new Long(2147483653L),Strings._0X80000005L); messages.put(new Long(2147483654L),Strings._0X80000006L); messages.put(new Long(2147483655L),Strings._0X80000007L); messages.put(new Long(2147483656L),Strings._0X80000008L); messages.put(new Long(2147483657L),Strings._0X80000009L); messages.put(new Long(2147483658L),Strings._0X8000000AL);
  messages.put(new Long(2147500038L),Strings._0X80004006L); messages.put(new Long(2147500039L),Strings._0X80004007L); messages.put(new Long(2147500040L),Strings._0X80004008L); messages.put(new Long(2147500041L),Strings._0X80004009L); messages.put(new Long(2147500042L),Strings._0X8000400AL); messages.put(new Long(2147500043L),Strings._0X8000400BL); messages.put(new Long(2147500044L),Strings._0X8000400CL);
  messages.put(new Long(2147500045L),Strings._0X8000400DL); messages.put(new Long(2147500046L),Strings._0X8000400EL); messages.put(new Long(2147500047L),Strings._0X8000400FL); messages.put(new Long(2147500048L),Strings._0X80004010L); messages.put(new Long(2147500049L),Strings._0X80004011L); messages.put(new Long(2147500050L),Strings._0X80004012L);
  messages.put(new Long(2147500051L),Strings._0X80004013L); messages.put(new Long(2147500052L),Strings._0X80004014L); messages.put(new Long(2147500053L),Strings._0X80004015L); messages.put(new Long(2147500054L),Strings._0X80004016L); messages.put(new Long(2147500055L),Strings._0X80004017L); messages.put(new Long(2147500056L),Strings._0X80004018L);
  messages.put(new Long(2147500057L),Strings._0X80004019L); messages.put(new Long(2147500058L),Strings._0X8000401AL); messages.put(new Long(2147500059L),Strings._0X8000401BL); messages.put(new Long(2147500060L),Strings._0X8000401CL); messages.put(new Long(2147500061L),Strings._0X8000401DL); messages.put(new Long(2147500062L),Strings._0X8000401EL);
  messages.put(new Long(2147500063L),Strings._0X8000401FL); messages.put(new Long(2147500064L),Strings._0X80004020L); messages.put(new Long(2147500065L),Strings._0X80004021L); messages.put(new Long(2147745792L),Strings._0X80040000L); messages.put(new Long(2147745793L),Strings._0X80040001L); messages.put(new Long(2147745794L),Strings._0X80040002L);
  messages.put(new Long(2147745795L),Strings._0X80040003L); messages.put(new Long(2147745796L),Strings._0X80040004L); messages.put(new Long(2147745797L),Strings._0X80040005L); messages.put(new Long(2147745798L),Strings._0X80040006L); messages.put(new Long(2147745799L),Strings._0X80040007L); messages.put(new Long(2147745800L),Strings._0X80040008L);
  messages.put(new Long(2147745801L),Strings._0X80040009L); messages.put(new Long(2147745802L),Strings._0X8004000AL); messages.put(new Long(2147745803L),Strings._0X8004000BL); messages.put(new Long(2147745804L),Strings._0X8004000CL); messages.put(new Long(2147745805L),Strings._0X8004000DL); messages.put(new Long(2147745806L),Strings._0X8004000EL);
  messages.put(new Long(2147745807L),Strings._0X8004000FL); messages.put(new Long(2147745808L),Strings._0X80040010L); messages.put(new Long(2147745809L),Strings._0X80040011L); messages.put(new Long(2147745810L),Strings._0X80040012L); messages.put(new Long(2147745892L),Strings._0X80040064L); messages.put(new Long(2147745893L),Strings._0X80040065L);
  messages.put(new Long(2147745894L),Strings._0X80040066L); messages.put(new Long(2147745895L),Strings._0X80040067L); messages.put(new Long(2147745896L),Strings._0X80040068L); messages.put(new Long(2147745897L),Strings._0X80040069L); messages.put(new Long(2147745898L),Strings._0X8004006AL); messages.put(new Long(2147745899L),Strings._0X8004006BL);
  messages.put(new Long(2147745900L),Strings._0X8004006CL); messages.put(new Long(2147745901L),Strings._0X8004006DL); messages.put(new Long(2147746064L),Strings._0X80040110L); messages.put(new Long(2147746065L),Strings._0X80040111L); messages.put(new Long(2147746112L),Strings._0X80040140L); messages.put(new Long(2147746128L),Strings._0X80040150L);
  messages.put(new Long(2147746129L),Strings._0X80040151L); messages.put(new Long(2147746130L),Strings._0X80040152L); messages.put(new Long(2147746131L),Strings._0X80040153L); messages.put(new Long(2147746132L),Strings._0X80040154L); messages.put(new Long(2147746133L),Strings._0X80040155L); messages.put(new Long(2147746160L),Strings._0X80040170L);
  messages.put(new Long(2147746176L),Strings._0X80040180L); messages.put(new Long(2147746177L),Strings._0X80040181L); messages.put(new Long(2147746208L),Strings._0X800401A0L); messages.put(new Long(2147746209L),Strings._0X800401A1L); messages.put(new Long(2147746240L),Strings._0X800401C0L); messages.put(new Long(2147746241L),Strings._0X800401C1L);
  messages.put(new Long(2147746242L),Strings._0X800401C2L); messages.put(new Long(2147746243L),Strings._0X800401C3L); messages.put(new Long(2147746244L),Strings._0X800401C4L); messages.put(new Long(2147746245L),Strings._0X800401C5L); messages.put(new Long(2147746256L),Strings._0X800401D0L); messages.put(new Long(2147746257L),Strings._0X800401D1L);
  messages.put(new Long(2147746258L),Strings._0X800401D2L); messages.put(new Long(2147746259L),Strings._0X800401D3L); messages.put(new Long(2147746260L),Strings._0X800401D4L); messages.put(new Long(2147746272L),Strings._0X800401E0L); messages.put(new Long(2147746273L),Strings._0X800401E1L); messages.put(new Long(2147746274L),Strings._0X800401E2L);
  messages.put(new Long(2147746275L),Strings._0X800401E3L); messages.put(new Long(2147746276L),Strings._0X800401E4L); messages.put(new Long(2147746277L),Strings._0X800401E5L); messages.put(new Long(2147746278L),Strings._0X800401E6L); messages.put(new Long(2147746279L),Strings._0X800401E7L); messages.put(new Long(2147746280L),Strings._0X800401E8L);
  messages.put(new Long(2147746281L),Strings._0X800401E9L); messages.put(new Long(2147746282L),Strings._0X800401EAL); messages.put(new Long(2147746283L),Strings._0X800401EBL); messages.put(new Long(2147746284L),Strings._0X800401ECL); messages.put(new Long(2147746285L),Strings._0X800401EDL); messages.put(new Long(2147746286L),Strings._0X800401EEL);
  messages.put(new Long(2147746287L),Strings._0X800401EFL); messages.put(new Long(2147746288L),Strings._0X800401F0L); messages.put(new Long(2147746289L),Strings._0X800401F1L); messages.put(new Long(2147746290L),Strings._0X800401F2L); messages.put(new Long(2147746291L),Strings._0X800401F3L); messages.put(new Long(2147746292L),Strings._0X800401F4L);
  messages.put(new Long(2147746293L),Strings._0X800401F5L); messages.put(new Long(2147746294L),Strings._0X800401F6L); messages.put(new Long(2147746295L),Strings._0X800401F7L); messages.put(new Long(2147746296L),Strings._0X800401F8L); messages.put(new Long(2147746297L),Strings._0X800401F9L); messages.put(new Long(2147746298L),Strings._0X800401FAL);
  // Keys such as 262144 (0x00040000) have the high bit clear, so the table mixes values at or
  // above 2^31 with smaller ones; lookup is by exact value either way.
  messages.put(new Long(2147746299L),Strings._0X800401FBL); messages.put(new Long(2147746300L),Strings._0X800401FCL); messages.put(new Long(2147746301L),Strings._0X800401FDL); messages.put(new Long(2147746302L),Strings._0X800401FEL); messages.put(new Long(2147746303L),Strings._0X800401FFL); messages.put(new Long(262144L),Strings._0X00040000L);
  messages.put(new Long(262145L),Strings._0X00040001L); messages.put(new Long(262146L),Strings._0X00040002L); messages.put(new Long(262400L),Strings._0X00040100L); messages.put(new Long(262401L),Strings._0X00040101L); messages.put(new Long(262402L),Strings._0X00040102L); messages.put(new Long(262448L),Strings._0X00040130L);
  messages.put(new Long(262464L),Strings._0X00040140L); messages.put(new Long(262512L),Strings._0X00040170L); messages.put(new Long(262513L),Strings._0X00040171L); messages.put(new Long(262514L),Strings._0X00040172L); messages.put(new Long(262528L),Strings._0X00040180L); messages.put(new Long(262529L),Strings._0X00040181L);
  messages.put(new Long(262530L),Strings._0X00040182L); messages.put(new Long(262560L),Strings._0X000401A0L); messages.put(new Long(262592L),Strings._0X000401C0L); messages.put(new Long(262626L),Strings._0X000401E2L); messages.put(new Long(262628L),Strings._0X000401E4L); messages.put(new Long(262629L),Strings._0X000401E5L);
  messages.put(new Long(262630L),Strings._0X000401E6L); messages.put(new Long(262631L),Strings._0X000401E7L); messages.put(new Long(2148007937L),Strings._0X80080001L); messages.put(new Long(2148007938L),Strings._0X80080002L); messages.put(new Long(2148007939L),Strings._0X80080003L); messages.put(new Long(2148007940L),Strings._0X80080004L);
  messages.put(new Long(2148007941L),Strings._0X80080005L); messages.put(new Long(2148007942L),Strings._0X80080006L); messages.put(new Long(2148007943L),Strings._0X80080007L); messages.put(new Long(2148007944L),Strings._0X80080008L); messages.put(new Long(2148007945L),Strings._0X80080009L); messages.put(new Long(2148007952L),Strings._0X80080010L);
  // These keys include the DISP_E values defined above, such as 2147614729 for DISP_E_EXCEPTION
  // and 2147614725 for DISP_E_TYPEMISMATCH, so exceptions built from those codes alone get a
  // description.
  messages.put(new Long(2148007953L),Strings._0X80080011L); messages.put(new Long(524306L),Strings._0X00080012L); messages.put(new Long(2147614721L),Strings._0X80020001L); messages.put(new Long(2147614723L),Strings._0X80020003L); messages.put(new Long(2147614724L),Strings._0X80020004L); messages.put(new Long(2147614725L),Strings._0X80020005L);
  messages.put(new Long(2147614726L),Strings._0X80020006L); messages.put(new Long(2147614727L),Strings._0X80020007L); messages.put(new Long(2147614728L),Strings._0X80020008L); messages.put(new Long(2147614729L),Strings._0X80020009L); messages.put(new Long(2147614730L),Strings._0X8002000AL); messages.put(new Long(2147614731L),Strings._0X8002000BL);
  messages.put(new Long(2147614732L),Strings._0X8002000CL); messages.put(new Long(2147614733L),Strings._0X8002000DL); messages.put(new Long(2147614734L),Strings._0X8002000EL); messages.put(new Long(2147614735L),Strings._0X8002000FL); messages.put(new Long(2147614736L),Strings._0X80020010L); messages.put(new Long(2147614737L),Strings._0X80020011L);
  messages.put(new Long(2147647510L),Strings._0X80028016L); messages.put(new Long(2147647512L),Strings._0X80028018L); messages.put(new Long(2147647513L),Strings._0X80028019L); messages.put(new Long(2147647516L),Strings._0X8002801CL); messages.put(new Long(2147647517L),Strings._0X8002801DL); messages.put(new Long(2147647527L),Strings._0X80028027L);
  messages.put(new Long(2147647528L),Strings._0X80028028L); messages.put(new Long(2147647529L),Strings._0X80028029L); messages.put(new Long(2147647530L),Strings._0X8002802AL); messages.put(new Long(2147647531L),Strings._0X8002802BL); messages.put(new Long(2147647532L),Strings._0X8002802CL); messages.put(new Long(2147647533L),Strings._0X8002802DL);
  messages.put(new Long(2147647534L),Strings._0X8002802EL); messages.put(new Long(2147647535L),Strings._0X8002802FL); messages.put(new Long(2147649725L),Strings._0X800288BDL); messages.put(new Long(2147649733L),Strings._0X800288C5L); messages.put(new Long(2147649734L),Strings._0X800288C6L); messages.put(new Long(2147649743L),Strings._0X800288CFL);
  messages.put(new Long(2147650720L),Strings._0X80028CA0L); messages.put(new Long(2147650721L),Strings._0X80028CA1L); messages.put(new Long(2147650722L),Strings._0X80028CA2L); messages.put(new Long(2147650723L),Strings._0X80028CA3L); messages.put(new Long(2147654730L),Strings._0X80029C4AL); messages.put(new Long(2147654787L),Strings._0X80029C83L);
  messages.put(new Long(2147654788L),Strings._0X80029C84L); messages.put(new Long(2147549185L),Strings._0X80010001L); messages.put(new Long(2147549186L),Strings._0X80010002L); messages.put(new Long(2147549187L),Strings._0X80010003L); messages.put(new Long(2147549188L),Strings._0X80010004L); messages.put(new Long(2147549189L),Strings._0X80010005L);
  messages.put(new Long(2147549190L),Strings._0X80010006L); messages.put(new Long(2147549191L),Strings._0X80010007L); messages.put(new Long(2147549192L),Strings._0X80010008L); messages.put(new Long(2147549193L),Strings._0X80010009L); messages.put(new Long(2147549194L),Strings._0X8001000AL); messages.put(new Long(2147549195L),Strings._0X8001000BL);
  messages.put(new Long(2147549196L),Strings._0X8001000CL); messages.put(new Long(2147549197L),Strings._0X8001000DL); messages.put(new Long(2147549198L),Strings._0X8001000EL); messages.put(new Long(2147549199L),Strings._0X8001000FL); messages.put(new Long(2147549200L),Strings._0X80010010L); messages.put(new Long(2147549201L),Strings._0X80010011L);
  messages.put(new Long(2147549202L),Strings._0X80010012L); messages.put(new Long(2147549440L),Strings._0X80010100L); messages.put(new Long(2147549441L),Strings._0X80010101L); messages.put(new Long(2147549442L),Strings._0X80010102L); messages.put(new Long(2147549443L),Strings._0X80010103L); messages.put(new Long(2147549444L),Strings._0X80010104L);
  // 2147549445 is the value RPC_E_SERVERFAULT holds, so an exception built from that constant
  // alone gets the registered description.
  messages.put(new Long(2147549445L),Strings._0X80010105L); messages.put(new Long(2147549446L),Strings._0X80010106L); messages.put(new Long(2147549447L),Strings._0X80010107L); messages.put(new Long(2147549448L),Strings._0X80010108L); messages.put(new Long(2147549449L),Strings._0X80010109L); messages.put(new Long(2147549450L),Strings._0X8001010AL);
  messages.put(new Long(2147549451L),Strings._0X8001010BL); messages.put(new Long(2147549452L),Strings._0X8001010CL); messages.put(new Long(2147549453L),Strings._0X8001010DL); messages.put(new Long(2147549454L),Strings._0X8001010EL); messages.put(new Long(2147549455L),Strings._0X8001010FL); messages.put(new Long(2147549456L),Strings._0X80010110L);
  // 2147549459 and 2147549460 are the values of RPC_E_INVALID_IPID and RPC_E_INVALID_OBJECT,
  // registered here next to their neighbouring codes.
  messages.put(new Long(2147549457L),Strings._0X80010111L); messages.put(new Long(2147549458L),Strings._0X80010112L); messages.put(new Long(2147549459L),Strings._0X80010113L); messages.put(new Long(2147549460L),Strings._0X80010114L); messages.put(new Long(2147549461L),Strings._0X80010115L); messages.put(new Long(2147549462L),Strings._0X80010116L);
  messages.put(new Long(2147549463L),Strings._0X80010117L); messages.put(new Long(2147549464L),Strings._0X80010118L); messages.put(new Long(2147549465L),Strings._0X80010119L); messages.put(new Long(2147549466L),Strings._0X8001011AL); messages.put(new Long(2147549467L),Strings._0X8001011BL); messages.put(new Long(2147549468L),Strings._0X8001011CL);
  // 2147614719 is the value RPC_E_UNEXPECTED holds (0x8001ffff), registered apart from the
  // 0x8000ffff entry for E_UNEXPECTED.
  messages.put(new Long(2147549469L),Strings._0X8001011DL); messages.put(new Long(2147614719L),Strings._0X8001FFFFL); messages.put(new Long(2148073473L),Strings._0X80090001L); messages.put(new Long(2148073474L),Strings._0X80090002L); messages.put(new Long(2148073475L),Strings._0X80090003L); messages.put(new Long(2148073476L),Strings._0X80090004L);
  messages.put(new Long(2148073477L),Strings._0X80090005L); messages.put(new Long(2148073478L),Strings._0X80090006L); messages.put(new Long(2148073479L),Strings._0X80090007L); messages.put(new Long(2148073480L),Strings._0X80090008L); messages.put(new Long(2148073481L),Strings._0X80090009L); messages.put(new Long(2148073482L),Strings._0X8009000AL);
  messages.put(new Long(2148073483L),Strings._0X8009000BL); messages.put(new Long(2148073484L),Strings._0X8009000CL); messages.put(new Long(2148073485L),Strings._0X8009000DL); messages.put(new Long(2148073486L),Strings._0X8009000EL); messages.put(new Long(2148073487L),Strings._0X8009000FL); messages.put(new Long(2148073488L),Strings._0X80090010L);
  messages.put(new Long(2148073489L),Strings._0X80090011L); messages.put(new Long(2148073490L),Strings._0X80090012L); messages.put(new Long(2148073491L),Strings._0X80090013L); messages.put(new Long(2148073492L),Strings._0X80090014L); messages.put(new Long(2148073493L),Strings._0X80090015L); messages.put(new Long(2148073494L),Strings._0X80090016L);
  messages.put(new Long(2148073495L),Strings._0X80090017L); messages.put(new Long(2148073496L),Strings._0X80090018L); messages.put(new Long(2148073497L),Strings._0X80090019L); messages.put(new Long(2148073498L),Strings._0X8009001AL); messages.put(new Long(2148073499L),Strings._0X8009001BL); messages.put(new Long(2148073500L),Strings._0X8009001CL);
  messages.put(new Long(2148073501L),Strings._0X8009001DL); messages.put(new Long(2148073502L),Strings._0X8009001EL); messages.put(new Long(2148073503L),Strings._0X8009001FL); messages.put(new Long(2148073504L),Strings._0X80090020L); messages.put(new Long(2148073505L),Strings._0X80090021L); messages.put(new Long(2148204545L),Strings._0X800B0001L);
  messages.put(new Long(2148204546L),Strings._0X800B0002L); messages.put(new Long(2148204547L),Strings._0X800B0003L); messages.put(new Long(2148204548L),Strings._0X800B0004L); messages.put(new Long(2148204549L),Strings._0X800B0005L); messages.put(new Long(2148204550L),Strings._0X800B0006L); messages.put(new Long(2148204551L),Strings._0X800B0007L);
  messages.put(new Long(2148204552L),Strings._0X800B0008L); messages.put(new Long(2148204553L),Strings._0X800B0009L); messages.put(new Long(2148204554L),Strings._0X800B000AL); messages.put(new Long(2148204555L),Strings._0X800B000BL); messages.put(new Long(2148204800L),Strings._0X800B0100L); messages.put(new Long(2148204801L),Strings._0X800B0101L);
  messages.put(new Long(2148204802L),Strings._0X800B0102L); messages.put(new Long(2148204803L),Strings._0X800B0103L); messages.put(new Long(2148204804L),Strings._0X800B0104L); messages.put(new Long(2148204805L),Strings._0X800B0105L); messages.put(new Long(2148204806L),Strings._0X800B0106L); messages.put(new Long(2148204807L),Strings._0X800B0107L);
  // The last eleven entries map a code to its own symbolic name instead of a Strings field, so
  // code 2147803138 gives the description "CONTEXT_E_ABORTED".
  messages.put(new Long(2148204808L),Strings._0X800B0108L); messages.put(new Long(2148204809L),Strings._0X800B0109L); messages.put(new Long(2148204810L),Strings._0X800B010AL); messages.put(new Long(2147803138L),"CONTEXT_E_ABORTED"); messages.put(new Long(2147803139L),"CONTEXT_E_ABORTING"); messages.put(new Long(2147803140L),"CONTEXT_E_NOCONTEXT");
  messages.put(new Long(2147803141L),"CONTEXT_E_NOTREGISTERED"); messages.put(new Long(2147803143L),"CONTEXT_E_OLDREF"); messages.put(new Long(2147803148L),"CONTEXT_E_ROLENOTFOUND"); messages.put(new Long(2147803149L),"CONTEXT_E_NOSECURITY");
  // This is the last entry; a code not put in this block has no description, and the code-only
  // constructors fall back to an empty one.
  messages.put(new Long(2147803150L),"CONTEXT_E_WRONGTHREAD"); messages.put(new Long(2147803151L),"CONTEXT_E_TMNOTAVAILABLE"); messages.put(new Long(2147803168L),"CONTEXT_E_INSUFFICIENTLICENSES");

}

/**
 * A single class-wide int starting at zero; being public, static and not final, any code can read
 * or overwrite it, and every instance sees the same value.
 */
public static int flags=0;

} /* EOC */
