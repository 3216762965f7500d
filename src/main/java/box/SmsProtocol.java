/*
 * Persists the application's records in MIDP record stores named from storePrefix plus a suffix.
 * Most methods open their store, do one operation and close it, catching failures so callers get a
 * default (-1, null, 0, an empty string, or whatever was read before the failure) instead of an
 * exception. The prefix store holds length-prefixed byte records and the SMS store holds id, time
 * and text records, both addressed by record ID. The single-value and list stores (SelNum, Stat,
 * StatlastSend, StatID, SMSInf) are deleted and rebuilt on every save.
 */
package box;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SmsProtocol
{
  /**
   * Base store name; the other stores append a suffix to it, so changing it points every method at
   * different stores.
   */
  public static String storePrefix = "SMS-BOX-NewYear2010";

  /**
   * Errors, such as the store not existing yet, are printed and ignored, which lets the save
   * methods call this unconditionally before recreating a store.
   */
  public static void deleteRecordStore(String name)
  {
    try
    {
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Creates the store if absent. Returns null on failure, so the caller's next call on it throws
   * and ends in that caller's catch block.
   */
  private static RecordStore openStore(String name) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true); return rs; } catch (Exception e) {
    }
    return null;
  }

  /**
   * Swallows every exception, including the one from a null rs, so callers can use it on both the
   * success and failure paths.
   */
  static void closeStore(RecordStore rs) {
    try {
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  public static void saveSelectedNumber(String number)
  {
    RecordStore rs = null;
    try
    {
      // Deleting the whole store first means it holds only the newest number after the add.
      deleteRecordStore(storePrefix + "SelNum");
      rs = openStore(storePrefix + "SelNum");

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeUTF(number);
      rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);

      closeStore(rs);
    } catch (Throwable e) {
      closeStore(rs);
    }
  }

  /**
   * Returns an empty string when the store has no record or reading fails; reading an empty
   * enumeration throws and is caught here.
   */
  public static String loadSelectedNumber() {
    String number = "";
    RecordStore rs = null;
    try
    {
      rs = openStore(storePrefix + "SelNum");
      RecordEnumeration re = rs.enumerateRecords(null, null, true);
      ByteArrayInputStream bis = new ByteArrayInputStream(re.nextRecord());
      DataInputStream dis = new DataInputStream(bis);
      number = dis.readUTF();
      closeStore(rs);
    } catch (Throwable e) {
      closeStore(rs);
    }
    return number;
  }

  /**
   * Records are int id, int data length, then the bytes, the layout loadRecord expects. The id
   * parameter is overwritten with the record ID from addRecord, and that is what is returned; -1
   * means the write failed.
   */
  public static int saveRecord(byte[] data, int id) {
    RecordStore rs = null;
    try
    {
      rs = openStore(storePrefix);

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(id);
      dos.writeInt(data.length);
      dos.write(data);

      id = rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
      closeStore(rs);
      return id;
    } catch (Exception e) {
      closeStore(rs);
      e.printStackTrace(); }
    return -1;
  }

  /**
   * Skips the leading id, then allocates a buffer of the stored length and reads into it. Returns
   * null for an unknown record ID or any other failure.
   */
  public static byte[] loadRecord(int rid) {
    byte[] data = null;
    RecordStore rs = null;
    try
    {
      rs = openStore(storePrefix);
      rs.enumerateRecords(null, null, true);
      try {
        ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(rid));
        DataInputStream dis = new DataInputStream(bis);
        dis.readInt();

        int len = dis.readInt();
        data = new byte[len];
        dis.read(data, 0, len);
      } catch (InvalidRecordIDException e) {
        data = null;
      }

      closeStore(rs);
    } catch (Exception e) {
      data = null;
      closeStore(rs);
    }
    return data;
  }

  /**
   * Reads the same layout as loadRecord; an unknown record ID leaves the result null.
   */
  public static byte[] loadRecordData(int rid) {
    byte[] data = null;
    RecordStore rs = null;
    try
    {
      rs = openStore(storePrefix);
      rs.enumerateRecords(null, null, true);
      try
      {
        ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(rid));
        DataInputStream dis = new DataInputStream(bis);
        dis.readInt();

        int len = dis.readInt();
        data = new byte[len];
        dis.read(data);
      }
      catch (InvalidRecordIDException e) {
      }
      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
    }
    return data;
  }

  /**
   * Reads only the first int of an "SMS" record, which saveSms writes as id. Returns 0 when the
   * record is missing.
   */
  public static int loadSmsValue(int rid) {
    int value = 0;
    RecordStore rs = null;
    try
    {
      rs = openStore(storePrefix + "SMS");
      rs.enumerateRecords(null, null, true);
      try {
        ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(rid));
        DataInputStream dis = new DataInputStream(bis);
        value = dis.readInt();
      } catch (InvalidRecordIDException e) {
        value = 0;
      }
      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
    }
    return value;
  }

  /**
   * Layout is int id, int size, then the raw data, so the data runs to the end of the record.
   * Returns the new record ID or -1.
   */
  public static int saveTaggedRecord(byte[] data, int id, int size)
  {
    RecordStore rs = null;
    try {
      rs = openStore(storePrefix);

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(id);
      // size is written as given rather than taken from data, and loadRecord allocates exactly
      // that many bytes when reading the record back.
      dos.writeInt(size);
      dos.write(data);

      id = rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
      closeStore(rs);
      return id;
    } catch (Exception e) {
      closeStore(rs);
    }return -1;
  }

  /**
   * An unknown record ID is ignored.
   */
  public static void deleteRecord(int rid)
  {
    RecordStore rs = null;
    try {
      rs = openStore(storePrefix);
      rs.enumerateRecords(null, null, true);
      try {
        rs.deleteRecord(rid);
      } catch (InvalidRecordIDException e) {
      }
      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
    }
  }

  /**
   * Rebuilds the Stat store with one record per ChunkInfo, in the order of stats; an exception
   * partway leaves the records written before it.
   */
  public static void saveStats(Vector stats) {
    RecordStore rs = null;
    try
    {
      deleteRecordStore(storePrefix + "Stat");
      rs = openStore(storePrefix + "Stat");

      int cnt = stats.size();
      for (int idx = 0; idx < cnt; idx++) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        ChunkInfo rec = (ChunkInfo)stats.elementAt(idx);
        dos.writeByte(rec.kind);
        dos.writeInt(rec.itemId);
        dos.writeLong(rec.timestamp);

        rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
      }

      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
      e.printStackTrace(); }
  }

  /**
   * Puts the saved entries in front of stats, in the order saveStats wrote them, without clearing
   * it. Each record is 13 bytes: a byte kind, an int item id and a long timestamp.
   */
  public static void loadStats(Vector stats) {
    RecordStore rs = null;
    try
    {
      rs = openStore(storePrefix + "Stat");

      RecordEnumeration re = rs.enumerateRecords(null, null, true);
      try {
        while (re.hasNextElement()) {
          int rid = re.nextRecordId();
          ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(rid));
          DataInputStream dis = new DataInputStream(bis);
          ChunkInfo rec = new ChunkInfo();
          rec.kind = dis.readByte();
          rec.itemId = dis.readInt();
          rec.timestamp = dis.readLong();
          // The emulator's fresh enumeration gives the newest record first.
          stats.insertElementAt(rec, 0);
        }
      } catch (InvalidRecordIDException e) {
        // An invalid record ID ends the loop, and entries read before it stay in stats.
        e.printStackTrace();
      }

      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
      e.printStackTrace();
    }
  }

  /**
   * The store is rebuilt so it holds only this one long.
   */
  public static void saveLastSend(long date)
  {
    RecordStore rs = null;
    try
    {
      deleteRecordStore(storePrefix + "StatlastSend");
      rs = openStore(storePrefix + "StatlastSend");

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      dos.writeLong(date);
      rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);

      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
      e.printStackTrace();
    }
  }

  /**
   * Returns 0 when no value was saved or reading fails.
   */
  public static long loadLastSend() {
    long date = 0L;
    RecordStore rs = null;
    try
    {
      rs = openStore(storePrefix + "StatlastSend");
      RecordEnumeration re = rs.enumerateRecords(null, null, true);
      ByteArrayInputStream bis = new ByteArrayInputStream(re.nextRecord());
      DataInputStream dis = new DataInputStream(bis);
      date = dis.readLong();

      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
      e.printStackTrace();
    }
    return date;
  }

  /**
   * The store is rebuilt so it holds only this one string.
   */
  public static void saveStatId(String id) {
    RecordStore rs = null;
    try
    {
      deleteRecordStore(storePrefix + "StatID");
      rs = openStore(storePrefix + "StatID");

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      dos.writeUTF(id);
      rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);

      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
      e.printStackTrace();
    }
  }

  /**
   * Returns an empty string when nothing was saved or reading fails.
   */
  public static String loadStatId() {
    String id = "";
    RecordStore rs = null;
    try
    {
      rs = openStore(storePrefix + "StatID");
      RecordEnumeration re = rs.enumerateRecords(null, null, true);
      ByteArrayInputStream bis = new ByteArrayInputStream(re.nextRecord());
      DataInputStream dis = new DataInputStream(bis);
      id = dis.readUTF();

      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
      e.printStackTrace();
    }
    return id;
  }

  /**
   * Each element must be a Vector whose element 0 is a String and whose other elements are
   * Integers. The count written is the full vector size, string included: for a string and two
   * Integers it writes the string, 3, then the two ints.
   */
  public static void saveSmsInfo(Vector list) {
    RecordStore rs = null;
    try
    {
      deleteRecordStore(storePrefix + "SMSInf");
      rs = openStore(storePrefix + "SMSInf");

      int cnt = list.size();
      for (int idx = 0; idx < cnt; idx++) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        Vector items = (Vector)list.elementAt(idx);
        dos.writeUTF((String)items.elementAt(0));
        int cnt1 = items.size();
        dos.writeInt(cnt1);
        for (int idx1 = 1; idx1 < cnt1; idx1++) {
          dos.writeInt(((Integer)items.elementAt(idx1)).intValue());
        }

        rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
      }

      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
      e.printStackTrace(); }
  }

  public static void loadSmsInfo(Vector list) {
    RecordStore rs = null;
    try
    {
      rs = openStore(storePrefix + "SMSInf");

      RecordEnumeration re = rs.enumerateRecords(null, null, true);
      try {
        // Walks the enumeration forwards (an emulator's fresh enumeration has no previous element,
        // and gives the newest record first) and puts each record in front of list, so that list
        // comes back in the order saveSmsInfo wrote it; list is not cleared. MIDP leaves the order
        // unspecified when no comparator is given. The loop mirrors saveSmsInfo, reading count-1
        // ints after the string.
        while (re.hasNextElement()) {
          int rid = re.nextRecordId();
          ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(rid));
          DataInputStream dis = new DataInputStream(bis);
          Vector items = new Vector();
          items.addElement(dis.readUTF());
          int cnt1 = dis.readInt();
          for (int idx1 = 1; idx1 < cnt1; idx1++) {
            items.addElement(new Integer(dis.readInt()));
          }
          list.insertElementAt(items, 0);
        }
      } catch (InvalidRecordIDException e) {
        e.printStackTrace();
      }

      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
      e.printStackTrace();
    }
  }

  /**
   * Appends two parallel vectors: resourceIds gets each record's leading int, and recordIds gets
   * that record's store ID at the same index. Neither vector is cleared first.
   */
  public static void loadIntRecords(Vector resourceIds, Vector recordIds)
  {
    RecordStore rs = null;
    try
    {
      rs = openStore(storePrefix);

      RecordEnumeration re = rs.enumerateRecords(null, null, true);
      try {
        // An invalid record ID ends the loop, keeping the pairs appended so far.
        while (re.hasNextElement()) {
          int rid = re.nextRecordId();
          ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(rid));
          DataInputStream dis = new DataInputStream(bis);
          resourceIds.addElement(new Integer(dis.readInt()));
          recordIds.addElement(new Integer(rid));
        }
      }
      catch (InvalidRecordIDException e) {
      }
      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
    }
  }

  /**
   * Layout is int id, long createdOn, then UTF text. The returned value is the new record ID,
   * not the id, or -1 on failure.
   */
  public static int saveSms(int id, String text, long createdOn) {
    RecordStore rs = null;
    try {
      // The SMS store numbers its records apart from the prefix store, so an ID returned here is
      // only meaningful to deleteSms, loadSms and loadSmsValue.
      rs = openStore(storePrefix + "SMS");

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(id);
      dos.writeLong(createdOn);
      dos.writeUTF(text);

      id = rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
      closeStore(rs);
      return id;
    } catch (Exception e) {
      closeStore(rs);
    }return -1;
  }

  /**
   * An unknown record ID is ignored.
   */
  public static void deleteSms(int rid)
  {
    RecordStore rs = null;
    try {
      rs = openStore(storePrefix + "SMS");
      rs.enumerateRecords(null, null, true);
      try {
        rs.deleteRecord(rid);
      } catch (InvalidRecordIDException e) {
      }
      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
    }
  }

  /**
   * Fills slot idx of the three parallel arrays, reading fields in saveSms's order. An unknown
   * record ID, or an idx outside an array, leaves the slots not yet written unchanged.
   */
  public static void loadSms(int rid, String[] text, int[] ids, long[] createdOn, int idx)
  {
    RecordStore rs = null;
    try {
      rs = openStore(storePrefix + "SMS");
      rs.enumerateRecords(null, null, true);
      try {
        ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(rid));
        DataInputStream dis = new DataInputStream(bis);
        ids[idx] = dis.readInt();
        createdOn[idx] = dis.readLong();
        text[idx] = dis.readUTF();
      } catch (InvalidRecordIDException e) {
      }
      closeStore(rs);
    } catch (Exception e) {
      closeStore(rs);
    }
  }
}
