package box;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import app.game.Localizer;

final class SmsMenu
{
	public static int depth;
	private static int savedDepth;
	private static int[] indexStack;
	private static int[] savedIndexStack;
	public static MenuItem page;
	public static byte[] resourceData;
	public static boolean atRoot;
	public static boolean restored;
	public static boolean historyChanged;
	public static boolean ready;
	public static String[] shopFields;
	public static String[] batchTexts;
	public static int[] batchIds;
	public static long[] batchTimes;
	public static int selectedId;
	public static int selectedIndex;
	public static PairTable mainMenu;
	public static Vector rootMenu;
	public static Vector resourceIds;
	public static Vector recordIds;
	public static Vector history;
	public static Vector senders;
	public static Vector shopEntries;
	public static String batchPhone;
	public static String selectedNumber;
	public static Image logoImage;
	public static long lastOpenTime;
	public static long lastSend;
	public static int[] selectedNumberIds;
	public static String sessionToken;
	public static Vector currentLevel;
	private static Vector savedLevel;
	public static boolean atTextItem;
	public static boolean atPageItem;
	public static boolean returnedFromChild;
	public static boolean wentBack;
	public static boolean optionFlag;
	public static boolean atGroupHeader;
	public static boolean groupOpened;
	public static boolean batchMode;
	public static boolean stateFlag;
	public static boolean useShop;
	public static int otherCount;
	public static int amount;
	public static int errorCode;

	static
	{
		SmsMenu.depth = 0;
		SmsMenu.batchPhone = "";
		SmsMenu.sessionToken = "";
		SmsMenu.selectedId = -1;
		SmsMenu.indexStack = new int[8 + 1];
		SmsMenu.depth = 0;
		SmsMenu.indexStack[SmsMenu.depth] = 0;
	}

	public static void reset()
	{
		returnedFromChild = false;
		wentBack = false;
		atPageItem = false;
		atGroupHeader = false;
		atTextItem = false;
		indexStack = new int[8 + 1];
		depth = 0;
		indexStack[depth] = 0;
	}

	public static void pushState() {
		savedIndexStack = indexStack;
		savedDepth = depth;
		savedLevel = currentLevel;
		atTextItem = false;
		reset();
	}

	public static void popState() {
		indexStack = savedIndexStack;
		depth = savedDepth;
		currentLevel = savedLevel;
		returnedFromChild = true;
		wentBack = false;
		atPageItem = false;
		atGroupHeader = false;
		atTextItem = false;
		savedIndexStack = null;
		savedDepth = 0;
		savedLevel = null;
	}

	public static void loadMenu() {
		mainMenu = new PairTable("/data/main.lst");
	}

	public static final boolean isAtRoot() {
		return depth == 0;
	}

	public static final int currentIndex() {
		return indexStack[depth];
	}

	public static final void setCurrentIndex(int i) {
		indexStack[depth] = i;
	}

	public static String currentTitle() {
		return (String)currentLevel.elementAt(0);
	}

	public static TextItem currentTextItem() {
		return (TextItem)currentLevel.elementAt(2 + indexStack[depth]);
	}

	public static MenuItem currentPageItem() {
		return (MenuItem)currentLevel.elementAt(2 + indexStack[depth]);
	}

	public static SmsRecord currentGroup() {
		return (SmsRecord)currentLevel.elementAt(2 + indexStack[depth]);
	}

	public static int childCount() {
		return currentLevel.size() - 2;
	}

	public static void goBack()
	{
		setCurrentIndex(0);
		if (currentLevel.elementAt(2) instanceof TextItem && !atTextItem)
		{
			atTextItem = true;
			return;
		}
		if (currentLevel.elementAt(2) instanceof MenuItem && !atPageItem)
		{
			atPageItem = true;
			return;
		}
		if (currentLevel.elementAt(2) instanceof SmsRecord && !atGroupHeader)
		{
			atGroupHeader = true;
			return;
		}
		depth--;
		if (!isAtRoot())
		{
			currentLevel = (Vector)currentLevel.elementAt(1);
		}
		else if (atRoot)
		{
			currentLevel = rootMenu;
		}
		if (atTextItem)
		{
			atTextItem = false;
			return;
		}
		if (atPageItem)
		{
			atPageItem = false;
			return;
		}
		if (atGroupHeader)
		{
			groupOpened = false;
			atGroupHeader = false;
		}
	}

	public static byte goForward()
	{
		if (atTextItem)
		{
			atTextItem = false;
			return 1;
		}
		if (atPageItem)
		{
			atPageItem = false;
			return 2;
		}
		if (atGroupHeader)
		{
			atGroupHeader = false;
			return 3;
		}
		if (isAtRoot() && !atRoot)
		{
			currentLevel = rootMenu;
		}
		else
		{
			currentLevel = (Vector)currentLevel.elementAt(2 + indexStack[depth]);
		}
		depth++;
		if (currentLevel.elementAt(2) instanceof TextItem)
		{
			atTextItem = true;
		}
		else if (currentLevel.elementAt(2) instanceof MenuItem)
		{
			atPageItem = true;
		}
		else if (currentLevel.elementAt(2) instanceof SmsRecord)
		{
			groupOpened = true;
			atGroupHeader = true;
		}
		return 0;
	}

	public static boolean loadShopList()
	{
		int blockSize;
		if (SmsMenu.useShop)
		{
			blockSize = 1024;
		}
		else
		{
			blockSize = 8;
		}
		HttpConnection http = null;
		DataInputStream input = null;
		try
		{
			String url;
			if (SmsMenu.useShop)
			{
				url = AppConfig.shopUrl + "?commandId=1" + "&Id_Release=" + ((ShopEntry)shopEntries.elementAt(selectedIndex)).releaseId + "&Shop-URLPrefix=" + AppConfig.shopUrlPrefix + "&Shop-URLPartnerId=" + AppConfig.shopPartnerId + "&waplink=" + 1;
			}
			else
			{
				url = AppConfig.shopUrl + "?commandId=0" + "&Shop-ReleaseId=" + AppConfig.releaseId + "&waplink=" + 1;
			}
			http = (HttpConnection)Connector.open(url);
			if (http.getResponseCode() != HttpConnection.HTTP_OK)
			{
				http.close();
				return false;
			}
			int totalLength = (input = http.openDataInputStream()).readInt();
			int imgLength = 0;
			if (SmsMenu.useShop)
			{
				imgLength = input.readInt();
				totalLength -= 4;
			}
			if (totalLength < 0 || imgLength < 0 || imgLength > totalLength)
			{
				input.close();
				http.close();
				return false;
			}
			AppController.progressBar.setSteps(totalLength / blockSize + 1 + 2, 1);
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			for (int i = 0; i < totalLength; i++)
			{
				if (errorCode == 0)
				{
					if (i % blockSize == 0)
					{
						AppController.progressBar.advance();
					}
					int value = input.read();
					if (value == -1)
					{
						break;
					}
					received.write(value);
				}
			}
			byte[] buffer = received.toByteArray();
			if (errorCode != 0 || totalLength <= 0)
			{
				AppController.Screen.showError(errorCode);
				if (input != null)
				{
					input.close();
				}
				if (http != null)
				{
					http.close();
				}
				return false;
			}
			if (SmsMenu.useShop)
			{
				// The payload starts with the logo image, followed by \u0001-separated text fields.
				logoImage = Image.createImage(buffer, 0, imgLength);
				String data = decodeCyrillic(buffer, imgLength, buffer.length - imgLength);
				shopFields = new String[4 + 1 + 1];
				int i = 0;
				int j = 0;
				int fieldStart = 0;
				for (; i < data.length(); i++)
				{
					if (data.charAt(i) == 1)
					{
						shopFields[j] = data.substring(fieldStart, i);
						fieldStart = i + 1;
						j++;
					}
				}
				shopFields[4] = data.substring(fieldStart, i);
				shopFields[5] = ((ShopEntry)shopEntries.elementAt(selectedIndex)).releaseId;
			}
			else
			{
				// Alternating release id / name pairs separated by \u0001.
				String data = decodeCyrillic(buffer, 0, buffer.length);
				shopEntries = new Vector();
				int i = 0;
				int j = 0;
				boolean first = true;
				ShopEntry current = null;
				for (; j < totalLength; j++)
				{
					if (data.charAt(j) == 1)
					{
						if (first)
						{
							current = new ShopEntry();
							current.releaseId = data.substring(i, j);
							i = j + 1;
							first = false;
						}
						else
						{
							current.name = data.substring(i, j);
							shopEntries.addElement(current);
							i = j + 1;
							first = true;
						}
					}
				}
				current.name = data.substring(i, j);
				shopEntries.addElement(current);
			}
			if (input != null)
			{
				input.close();
			}
			if (http != null)
			{
				http.close();
			}
			AppController.progressBar.advance();
			return true;
		}
		catch (Exception except)
		{
			except.printStackTrace();
			close(input, null, http);
		}
		return false;
	}

	public static void loadBatch()
	{
		Vector records = null;
		int totalCount = senders.size();
		for (int i = totalCount - 1; i >= 0; i--)
		{
			records = (Vector)senders.elementAt(i);
			if (((String)records.elementAt(0)).compareTo(batchPhone) == 0)
			{
				int recordCount = records.size();
				batchTimes = new long[recordCount - 1];
				batchIds = new int[recordCount - 1];
				batchTexts = new String[recordCount - 1];
				int arrayIndex = 0;
				for (int j = recordCount - 1; j >= 1; j--)
				{
					SmsProtocol.loadSms(((Integer)records.elementAt(j)).intValue(), batchTexts, batchIds, batchTimes, arrayIndex);
					arrayIndex++;
				}
				return;
			}
		}
	}

	// Maps Cyrillic characters to their Windows-1251 byte values.
	private static byte[] encodeCyrillic(String text)
	{
		byte[] bytes = new byte[text.length()];
		for (int k = 0; k < text.length(); k++)
		{
			char unicode;
			switch (unicode = text.charAt(k))
			{
			case 0x401:
				bytes[k] = -88;
				break;
			case 0x451:
				bytes[k] = -72;
				break;
			default:
				if (unicode >= 0x410 && unicode <= 0x44f)
				{
					bytes[k] = (byte)(unicode - 0x410 + 0xc0);
				}
				else
				{
					bytes[k] = (byte)unicode;
				}
				break;
			}
		}
		return bytes;
	}

	public static void sendStats()
	{
		String domain = "http://www.stats-server.example/storage/server/index";
		HttpConnection http = null;
		String statData = "data=" + lastSend;
		if (sessionToken != null && sessionToken.compareTo("") != 0)
		{
			statData += "~" + sessionToken;
		}
		else
		{
			statData += "~0~" + System.getProperty("microedition.platform");
		}
		statData += "~" + 40;
		int count = history.size();
		ChunkInfo stat;
		for (int i = 0; i < count; i++)
		{
			stat = (ChunkInfo)history.elementAt(i);
			statData += "~" + stat.kind + "-" + stat.timestamp;
			if (stat.itemId != 0)
			{
				statData += "-" + stat.itemId;
			}
		}
		DataInputStream input = null;
		OutputStream output = null;
		byte[] buffer = SmsMenu.encodeCyrillic(statData);
		try
		{
			http = (HttpConnection)Connector.open(domain);
			http.setRequestMethod("POST");
			http.setRequestProperty("User-Agent", "MsgClient");
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			http.setRequestProperty("Content-Length", Integer.toString(buffer.length));
			output = http.openOutputStream();
			output.write(buffer);
			http.getResponseCode();
			// Status 2 means the server assigned a new session token.
			if ((input = http.openDataInputStream()).readByte() == 2)
			{
				int length = input.readByte();
				sessionToken = readString(length, input);
				SmsProtocol.saveStatId(sessionToken);
			}
			history = new Vector();
		}
		catch (Exception except)
		{
			except.printStackTrace();
		}
		finally
		{
			close(input, output, http);
		}
	}

	// Closes what a request opened; any of them may be null.
	private static void close(DataInputStream input, OutputStream output, HttpConnection http)
	{
		try
		{
			if (output != null)
			{
				output.close();
			}
			if (input != null)
			{
				input.close();
			}
			if (http != null)
			{
				http.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	// A read error ends the request: sendStats then keeps no token.
	private static String readString(int length, DataInputStream input) throws IOException
	{
		int received = 0;
		int total = 0;
		byte[] strValueBuf = new byte[length];
		while ((total < length) && (received != -1))
		{
			try
			{
				received = input.read(strValueBuf, total, length - total);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
			total += received;
		}
		return decodeCyrillic(strValueBuf, 0, strValueBuf.length);
	}

	// Decodes Windows-1251 bytes, mapping the Cyrillic range back to Unicode.
	private static String decodeCyrillic(byte[] value, int valueOffset, int length)
	{
		StringBuffer result = new StringBuffer(length);
		for (int i = 0; i < length; i++)
		{
			switch (0xff & value[i + valueOffset])
			{
			case 0xa8:
				result.append('Ё');
				break;
			case 0xb8:
				result.append('ё');
				break;
			default:
				if (value[i + valueOffset] >= 0xffffffc0 && value[i + valueOffset] <= 0xffffffff)
				{
					result.append((char)((value[i + valueOffset] & 0xff) + 0x410 - 0xc0));
				}
				else
				{
					result.append((char)value[i + valueOffset]);
				}
				break;
			}
		}
		return result.toString();
	}

	// Builds the menu tree: '^' closes a submenu title, '~' closes an item whose
	// first two digits give its type (0 text, 1 page, 2 group entry).
	public static void loadTree(String url, String caption) {
		int rootLen = 0;
		String source = "";
		int level = 0;
		int lastNodePos = 0;
		boolean simpleItem = false;
		rootMenu = null;
		System.gc();
		rootMenu = new Vector();
		rootMenu.addElement(caption);
		rootMenu.addElement(null);
		try {
			source = Localizer.readText(url).toString();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		int count = source.length();
		for (int i = 0; i < count;) {
			if (source.charAt(i) == '^') {
				i++;
				if (simpleItem) {
					simpleItem = false;
					level = Integer.parseInt(source.substring(i, i + 1));
				}
				else {
					level++;
				}
				Vector lastNode;
				if (level > 1) {
					Vector node = (Vector)rootMenu.elementAt(rootMenu.size() - 1);
					for (int n = 0; n < level - 2; n++) {
						node = (Vector)node.elementAt(node.size() - 1);
					}
					lastNode = node;
				}
				else {
					lastNode = rootMenu;
				}
				rootLen = i - 1;
				Vector children = new Vector();
				children.addElement(source.substring(lastNodePos, rootLen));
				children.addElement(lastNode);
				lastNode.addElement(children);
				lastNodePos = ++i;
			}
			else if (source.charAt(i) == '~') {
				simpleItem = true;
				Vector lastNode;
				if (level + 1 > 1) {
					Vector node = (Vector)rootMenu.elementAt(rootMenu.size() - 1);
					for (int n = 0; n < level - 1; n++) {
						node = (Vector)node.elementAt(node.size() - 1);
					}
					lastNode = node;
				}
				else {
					lastNode = rootMenu;
				}
				switch (Integer.parseInt(source.substring(lastNodePos, lastNodePos + 2))) {
				case 0: {
					AppController.Screen.tableMode = false;
					lastNodePos += 2;
					TextItem textItem = new TextItem();
					textItem.id = Integer.parseInt(source.substring(lastNodePos, i));
					i++;
					lastNodePos = i;
					while (source.charAt(i) != '~') {
						i++;
					}
					textItem.text = source.substring(lastNodePos, i);
					lastNode.addElement(textItem);
					break;
				}
				case 1: {
					AppController.Screen.tableMode = false;
					lastNodePos += 2;
					MenuItem pageItem = new MenuItem();
					pageItem.index = Integer.parseInt(source.substring(lastNodePos, i));
					i++;
					lastNodePos = i;
					while (source.charAt(i) != '~') {
						i++;
					}
					pageItem.bundled = Integer.parseInt(source.substring(lastNodePos, i)) != 0;
					i++;
					lastNodePos = i;
					while (source.charAt(i) != '~') {
						i++;
					}
					pageItem.name = source.substring(lastNodePos, i);
					i++;
					lastNodePos = i;
					while (source.charAt(i) != '~') {
						i++;
					}
					pageItem.size = Integer.parseInt(source.substring(lastNodePos, i));
					i++;
					lastNodePos = i;
					while (source.charAt(i) != '~') {
						i++;
					}
					pageItem.path = source.substring(lastNodePos, i);
					lastNode.addElement(pageItem);
					break;
				}
				case 2: {
					AppController.Screen.tableMode = true;
					lastNodePos += 2;
					SmsRecord smsItem = new SmsRecord();
					smsItem.id = Integer.parseInt(source.substring(lastNodePos, i));
					i++;
					lastNodePos = i;
					while (source.charAt(i) != '~') {
						i++;
					}
					smsItem.kind = Byte.parseByte(source.substring(lastNodePos, i));
					i++;
					lastNodePos = i;
					while (source.charAt(i) != '~') {
						i++;
					}
					smsItem.name = source.substring(lastNodePos, i);
					i++;
					lastNodePos = i;
					while (source.charAt(i) != '~') {
						i++;
					}
					if (lastNodePos != i) {
						Integer.parseInt(source.substring(lastNodePos, i));
					}
					i++;
					lastNodePos = i;
					while (source.charAt(i) != '~') {
						i++;
					}
					smsItem.size = Integer.parseInt(source.substring(lastNodePos, i));
					i++;
					lastNodePos = i;
					while (source.charAt(i) != '~') {
						i++;
					}
					Integer.parseInt(source.substring(lastNodePos, i));
					i++;
					lastNodePos = i;
					while (source.charAt(i) != '~') {
						i++;
					}
					smsItem.url = source.substring(lastNodePos, i);
					lastNode.addElement(smsItem);
					break;
				}
				}
				lastNodePos = ++i;
			}
			else {
				i++;
			}
		}
	}

	public static byte[] downloadBytes(String url, int size, int id) {
		HttpConnection http = null;
		DataInputStream input = null;
		try {
			http = (HttpConnection)Connector.open(url);
			if (http.getResponseCode() != HttpConnection.HTTP_OK) {
				http.close();
				return null;
			}
			input = http.openDataInputStream();
			byte[] data = new byte[size];
			int step = 1024;
			AppController.progressBar.setSteps(size / step + 1 + 2, 1);
			int i = 0;
			while (true) {
				if (i >= size) {
					if (SmsMenu.errorCode != 0) {
						AppController.Screen.showError(SmsMenu.errorCode);
						if (input != null) {
							input.close();
						}
						if (http != null) {
							http.close();
						}
						return null;
					}
					break;
				}
				if (SmsMenu.errorCode == 0) {
					if (i % step == 0) {
						AppController.progressBar.advance();
					}
					int value = input.read();
					// a page that ends short of size fails, and nothing is cached
					if (value == -1) {
						throw new IOException("page ends at " + i + " of " + size);
					}
					data[i] = (byte)value;
				}
				++i;
				continue;
			}
			if (input != null) {
				input.close();
			}
			if (http != null) {
				http.close();
			}
			AppController.progressBar.advance();
			// Keep at most five downloaded pages in the record cache.
			if (SmsMenu.resourceIds.size() == 5) {
				SmsMenu.resourceIds.removeElementAt(0);
				SmsProtocol.deleteRecord(((Integer)SmsMenu.recordIds.elementAt(0)).intValue());
				SmsMenu.recordIds.removeElementAt(0);
			}
			int recordId;
			if (SmsMenu.groupOpened) {
				recordId = SmsProtocol.saveRecord(data, AudioPlayer.currentResource.id);
			}
			else {
				recordId = SmsProtocol.saveTaggedRecord(data, id, size);
			}
			if (recordId > -1) {
				SmsMenu.resourceIds.addElement(new Integer(id));
				SmsMenu.recordIds.addElement(new Integer(recordId));
			}
			return data;
		}
		catch (Exception e) {
			e.printStackTrace();
			close(input, null, http);
			return null;
		}
	}

	public static boolean loadPage(final MenuItem pageItem, final boolean load) {
		boolean pageExists = false;
		if (pageItem.bundled) {
			if (load) {
				try {
					SmsMenu.resourceData = new byte[SmsMenu.page.size];
					DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/" + SmsMenu.page.index + "_2.png"));
					in.readFully(SmsMenu.resourceData);
					in.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			pageExists = true;
		}
		else {
			for (int size = SmsMenu.resourceIds.size(), i = 0; i < size; ++i) {
				if (pageItem.index == ((Integer)SmsMenu.resourceIds.elementAt(i)).intValue()) {
					if (load) {
						SmsMenu.resourceData = SmsProtocol.loadRecordData(((Integer)SmsMenu.recordIds.elementAt(i)).intValue());
					}
					pageExists = true;
				}
			}
		}
		return pageExists;
	}
}
