/*
 * Runs the MIDlet lifecycle: startApp shows two splash images, loads configuration, the
 * registration flag, localized text and stored SMS data into SmsMenu's static fields, then hands
 * the screen to an AppController. A start entry and an exit entry are appended to the shared
 * history, which is saved on exit or destroy. The registration record lives in a record store
 * named from SmsProtocol.storePrefix plus "Demo".
 */
package box;

import app.game.GameView;
import app.game.Localizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SmsBox extends MIDlet
{

  protected void startApp()
  {
    // A resume after pauseApp returns here, so initialization runs only on the first start.
    if(paused)
    {
      paused = false;
      return;
    }
    SmsBox.instance = this;
    GameView gv;
    SplashScreen sps;
    gv = new GameView();
    sps = new SplashScreen(gv);

    // Image loading failures are ignored, leaving the splash with whatever image it held.
    try {
      sps.image = Image.createImage("/logo-smsbox.png");
    } catch(IOException ioexception) { }
    gv.scene = sps;

    Display.getDisplay(this).setCurrent(gv);
    gv.startThread();

    sps.start(2000);
    sps.finish();

    try {
      sps.image = Image.createImage("/splash.png");
      sps.start(2000);
    } catch(IOException ioexception) { }

    AppConfig.load(this);

    // A votk value of "99" sets registered without reading the record store.
    if(AppConfig.votk != null && AppConfig.votk.compareTo("99") == 0) {
      registered = true;
    } else {
      registered = verifyLicense();
    }

    try
    {
      Localizer.load(loadMode, "/data/", "ru");
    }
    catch(IOException ioexception1) { }

    SmsMenu.history = new Vector();
    SmsProtocol.loadStats(SmsMenu.history);

    SmsMenu.sessionToken = SmsProtocol.loadStatId();

    ChunkInfo chunk;
    chunk = new ChunkInfo();
    chunk.timestamp = (System.currentTimeMillis() / 1000L);
    chunk.kind = 1;
    // Dropping the oldest entry first keeps history from growing past 1000 here.
    if(SmsMenu.history.size() == 1000)
      SmsMenu.history.removeElementAt(0);
    SmsMenu.history.addElement(chunk);

    SmsMenu.resourceIds = new Vector();
    SmsMenu.recordIds = new Vector();
    SmsProtocol.loadIntRecords(SmsMenu.resourceIds, SmsMenu.recordIds);

    SmsMenu.senders = new Vector();
    SmsProtocol.loadSmsInfo(SmsMenu.senders);

    SmsMenu.selectedNumber = SmsProtocol.loadSelectedNumber();

    SmsMenu.lastSend = SmsProtocol.loadLastSend();

    int size = SmsMenu.senders.size();

    // Each sender entry is checked, and for the one named SmsMenu.selectedNumber each key's stored
    // value is loaded into selectedNumberIds.
    for(int l = 0; l < size; l++)
    {
      Vector va;
      va = (Vector)SmsMenu.senders.elementAt(l);

      String tName = (String) va.elementAt(0);

      // Element 0 of each entry is a name and the rest are Integer keys, hence size - 1 counts.
      // selectedNumberIds stays unchanged when no name matches.
      if(tName.compareTo(SmsMenu.selectedNumber) == 0)
      {
        SmsMenu.selectedNumberIds = new int[va.size() - 1];
        int size1 = va.size();

        for(int i1 = 1; i1 < size1; i1++)
        {
          Integer key;
          int value;
          key = (Integer)va.elementAt(i1);

          value = SmsProtocol.loadSmsValue(key);

          SmsMenu.selectedNumberIds[i1 - 1] = value;
        }

      }
    }

    AppController sc;
    sc = new AppController(gv);

    sps.finish();

    // The scene switch happens while holding the splash scene's lock, with key states read just
    // before the controller takes over.
    synchronized(gv.scene)
    {
      gv.getKeyStates();
      gv.scene = sc;
    }
  }

  protected void pauseApp()
  {
    paused = true;
  }

  protected void destroyApp(boolean flag)
  {
    // exit sets destroyed first, so an exit followed by destroyApp records and saves the exit
    // entry only once.
    if(!destroyed)
    {
      ChunkInfo chunk;
      chunk = new ChunkInfo();
      chunk.timestamp = (System.currentTimeMillis() / 1000L);
      chunk.kind = 2;
      if(SmsMenu.history.size() == 1000)
        SmsMenu.history.removeElementAt(0);
      SmsMenu.history.addElement(chunk);

      SmsProtocol.saveStats(SmsMenu.history);
    }
  }

  public final void exit()
  {
    ChunkInfo chunk;
    chunk = new ChunkInfo();
    chunk.timestamp = (System.currentTimeMillis() / 1000L);
    chunk.kind = 2;
    if(SmsMenu.history.size() == 1000)
      SmsMenu.history.removeElementAt(0);
    SmsMenu.history.addElement(chunk);

    SmsProtocol.saveStats(SmsMenu.history);

    destroyed = true;
    notifyDestroyed();
    destroyApp(true);
  }

  private static boolean verifyLicense()
  {
    // Returns true only when the first enumerated record holds a UTF string equal to
    // AppConfig.appName; a mismatch deletes the store, and any exception, such as from an empty
    // store, leaves the result false.
    boolean flag = false;
    try
    {
      RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
      RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, true);
      ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(recordenumeration.nextRecordId()));
      DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
      String s = datainputstream.readUTF();
      if(s.compareTo(AppConfig.appName) == 0)
      {
        flag = true;
      }
      recordstore.closeRecordStore();
      if(!flag)
      {
        RecordStore.deleteRecordStore(storeName);
      }
    }
    catch(Throwable _ex)
    {
    }
    return flag;
  }

  public static final void saveLicense()
  {
    try
    {
      RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
      ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
      DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
      dataoutputstream.writeUTF(AppConfig.appName);
      // Each call adds another record, while verifyLicense reads only the first one the
      // enumeration returns.
      recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
      recordstore.closeRecordStore();
    }
    catch(Throwable _ex)
    {
    }
  }

  private static String storeName = new StringBuffer().append(SmsProtocol.storePrefix).append("Demo").toString();
  public static boolean registered;
  private boolean destroyed;
  public static boolean activated;
  /**
   * The static initializer sets this to 6, the value passed to Localizer.load.
   */
  private static int loadMode;
  public static SmsBox instance;
  private boolean paused;

  static { loadMode = -6; loadMode = -loadMode; }

  public SmsBox()
  {
    paused = false;
  }
}
