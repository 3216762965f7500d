/*
 * Reads the application descriptor properties once, in load, into static fields that the rest of
 * the package reads afterwards, so none of them is valid before load runs. Each decoded text
 * property goes through Localizer.decode inside its own try block, so a failure for one leaves
 * only that field null and the rest still load. The numbered release entries are gathered into two
 * parallel vectors that the getters read by index. load also derives two flags from what it found:
 * configured, and SmsBox.activated from friendSms.
 */
package box;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import app.game.Localizer;

final class AppConfig
{
  /**
   * True only when load found a short number, a payment text and at least one release pair.
   */
  public static boolean configured;
  public static String paymentText;
  public static String paymentTextSound;
  public static String code;
  public static String shortNumber;
  public static String shortNumberSound;
  public static String serviceCode;
  public static String partnerPrefix;
  private static Vector releaseNames;
  private static Vector releaseCodes;
  public static String friendSms;
  public static String wapLinkName;
  public static String wapLinkCard;
  public static String appName;
  public static String trurl;
  public static String trurl2;
  public static String votk;
  public static String shopUrl;
  public static String releaseId;
  public static String shopPartnerId;
  public static String shopUrlPrefix;

  /**
   * Must run before any getter; each call builds new release vectors, so entries from an earlier
   * call are discarded.
   */
  public static final void load(MIDlet midlet)
  {
    // A failure in any of the four shop lookups clears all four, so they are set together or not
    // at all.
    try
    {
      shopUrl = midlet.getAppProperty("Shop-URL");
      releaseId = midlet.getAppProperty("Shop-ReleaseId");
      shopPartnerId = midlet.getAppProperty("Shop-URLPartnerId");
      shopUrlPrefix = midlet.getAppProperty("Shop-URLPrefix");
      midlet.getAppProperty("ProviderID");
    }
    catch (Exception e)
    {
      shopUrl = null;
      releaseId = null;
      shopPartnerId = null;
      shopUrlPrefix = null;
    }

    appName = midlet.getAppProperty("MIDlet-Name");
    try
    {
      friendSms = Localizer.decode(midlet.getAppProperty("FriendSMS"));
    }
    catch (Exception e)
    {
      friendSms = null;
    }
    SmsBox.activated = friendSms != null;

    // WapLinkName holds the key of another property, and wapLinkName gets that second property's
    // value; if WapLinkName is absent, wapLinkName keeps its previous value.
    String wapLinkNameTemp = midlet.getAppProperty("WapLinkName");
    if (wapLinkNameTemp != null) {
      wapLinkName = midlet.getAppProperty(wapLinkNameTemp);
    }

    try {
      paymentText = Localizer.decode(midlet.getAppProperty("Payment-Text"));
    } catch (Exception e) {
      paymentText = null;
    }
    try {
      wapLinkCard = Localizer.decode(midlet.getAppProperty("WapLinkCard"));
    } catch (Exception e) {
      wapLinkCard = null;
    }
    code = midlet.getAppProperty("Code");
    shortNumber = midlet.getAppProperty("Short-Number");
    shortNumberSound = midlet.getAppProperty("Short-Number-Sound");

    serviceCode = midlet.getAppProperty("Service-Code");
    partnerPrefix = midlet.getAppProperty("Partner-Prefix");

    int idx = 1;
    releaseNames = new Vector();
    releaseCodes = new Vector();
    // Vector index 0 holds entry 1: Release-Name-1 and Release-Code-1 land at index 0, entry 2 at
    // index 1, and so on. The loop ends at the first number where either decoded value is null, or
    // on any Throwable, keeping the pairs read before it.
    try {
      // Read numbered release entries until one is missing
      while (true) {
        String name = Localizer.decode(midlet.getAppProperty(
          "Release-Name-" + String.valueOf(idx)));
        String code = Localizer.decode(midlet.getAppProperty(
          "Release-Code-" + String.valueOf(idx)));
        if ((name == null) || (code == null))
          break;
        releaseNames.addElement(name);
        releaseCodes.addElement(code);
        idx++;
      }
    }
    catch (Throwable e)
    {
    }

    // Computed before Payment-Text-Sound is read, so that property has no effect on it.
    configured = (shortNumber != null) && (paymentText != null) && 
      (releaseNames.size() > 0);
    try {
      paymentTextSound = 
        Localizer.decode(midlet.getAppProperty("Payment-Text-Sound"));
    } catch (Exception e) {
      paymentTextSound = null;
    }
    trurl = midlet.getAppProperty("Trurl");
    // A missing or empty Trurl falls back to the built-in default address.
    if ((trurl == null) || (trurl.compareTo("") == 0)) {
      trurl = "http://www.greetings.example/card/";
    }

    trurl2 = midlet.getAppProperty("Trurl2");
    votk = midlet.getAppProperty("Votk");
  }

  /**
   * idx is 0-based and must be below getReleaseCount, or elementAt throws.
   */
  public static final String getReleaseName(int idx)
  {
    return (String)releaseNames.elementAt(idx);
  }

  public static final String getReleaseCode(int idx) {
    return (String)releaseCodes.elementAt(idx);
  }

  /**
   * Counts names, which matches the code count because the loop adds each pair together.
   */
  public static final int getReleaseCount() {
    return releaseNames.size();
  }
}
