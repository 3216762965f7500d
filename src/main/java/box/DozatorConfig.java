/*
 * Keeps pricing parameters in static fields, persists the selectors and flags as one record in a
 * device record store, and computes cost from them. load reads the first record, or sets only base
 * to 80 when there is none or reading fails. save replaces that record with the current values in
 * the same field order. recalculate uses tier, offset and level as indexes into the private tables
 * and the four flags as adjustments.
 */
package box;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class DozatorConfig
{
  /**
   * Output of recalculate; it is not saved, so recalculate must run after load or any change.
   */
  public static int cost;
  public static int base;
  /**
   * tier indexes levels (0 to 4), offset indexes offsets (0 to 3) and level indexes divisors (0 to
   * 7); values outside these ranges make recalculate throw ArrayIndexOutOfBoundsException.
   */
  public static int level;
  public static int offset;
  public static int tier;
  public static int mode;
  public static boolean flagA;
  public static boolean flagB;
  public static boolean flagC;
  public static boolean flagD;
  public static int[] intervals = { 500, 200, 200, 200, 50, 50, 50, 100 };
  public static int[] steps = { 0, 6, 6, 6, 4, 4, 4, 2 };

  private static String storeName = "SmsBoxDozator";
  private static int[] divisors = { 5, 12, 25, 45, 40, 60, 96, 18 };
  private static int[] offsets = { 5, 50, 100, 140 };
  private static int[] levels = { 5, 30, 60, 90, 130 };
  private static int spareA = 0;
  private static int spareB = -30;
  private static int spareC = 0;
  private static int spareD = -30;
  private static int spareE = 0;
  private static int spareF = -40;
  private static int spareG = 60;
  private static int spareH = 0;

  static void load()
  {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName, true);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      // Only the first enumerated record is read; when there is none, every field except base
      // keeps its previous value.
      if (enumeration.hasNextElement())
      {
        int recordId = enumeration.nextRecordId();
        ByteArrayInputStream bin = new ByteArrayInputStream(
          store.getRecord(recordId));
        DataInputStream din = new DataInputStream(bin);
        base = din.readInt();
        level = din.readInt();
        offset = din.readInt();
        tier = din.readInt();
        mode = din.readInt();
        flagA = din.readBoolean();
        flagB = din.readBoolean();
        flagC = din.readBoolean();
        flagD = din.readBoolean();
      } else {
        base = 80;
      }
    } catch (Exception e1) {
      base = 80;
    }
    SmsProtocol.closeStore(store);
  }

  /**
   * Opens without creating, so if the store does not exist yet the open throws and nothing is
   * saved. At most one record is deleted before the add, so a store holding one record still holds
   * one.
   */
  static void save() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName, false);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      if (enumeration.hasNextElement()) {
        int recordId = enumeration.nextRecordId();
        store.deleteRecord(recordId);
      }

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      // Written in the order load reads them; changing one order without the other makes stored
      // data be misread.
      dout.writeInt(base);
      dout.writeInt(level);
      dout.writeInt(offset);
      dout.writeInt(tier);
      dout.writeInt(mode);
      dout.writeBoolean(flagA);
      dout.writeBoolean(flagB);
      dout.writeBoolean(flagC);
      dout.writeBoolean(flagD);
      byte[] data = bout.toByteArray();
      store.addRecord(data, 0, data.length);
    } catch (Exception e) {
    }
    SmsProtocol.closeStore(store);
  }

  /**
   * With load's defaults (base 80, all selectors 0, flags false): variable = 5 + 5 = 10, spare =
   * 60, cost = 80 * 70 / 5 = 1120, and with mode 1 it becomes 1120 * 4 / 5 = 896. Division is
   * integer, so remainders are dropped.
   */
  static void recalculate() {
    int variable = levels[tier] + offsets[offset] + (flagA ? spareB : 0) + 
      (flagB ? spareD : 0) + (flagC ? spareF : 0);
    int spare = flagD ? 0 : spareG;
    cost = base * (variable + spare) / divisors[level];
    if (mode == 1)
      cost = cost * 4 / 5;
  }
}
