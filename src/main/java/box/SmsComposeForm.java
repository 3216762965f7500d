/*
 * Shows one of three screens chosen by mode: mode 0 takes a phone number and an optional send time
 * and stores them on AppController.Screen; mode 1 is a List of recent numbers that writes the pick
 * into AppController.Screen.composeForm; modes 2 to 6 compose a message handed to SmsService.
 * SmsService reports back through onSendStart, onSendSuccess and onSendFailure, which move the
 * shared AppController state and, in mode 2, update SmsMenu's history and senders. Up to five
 * recent numbers persist in one RMS record. In mode 0, show starts a polling thread that rebuilds
 * the form when the send-time choice changes.
 */
package box;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import app.game.Localizer;
import app.layout.ScrollPanel;
import app.sms.SmsListener;
import app.sms.SmsService;

final class SmsComposeForm extends Form implements SmsListener, Runnable, CommandListener, ItemCommandListener {
    public TextField phoneField;
    private StringItem nextItem;
    public TextField messageField;
    private StringItem sendItem;
    private StringItem postcardItem;
    public ChoiceGroup translitChoice;
    private Command sendCommand;
    private Command backCommand;
    private Command lastNumbersCommand;
    private Command addPostcardCommand;
    private DateField dateField;
    /**
     * 0 is number entry, 1 the recent-number picker, 2 to 6 message forms; 3 and 6 keep the
     * message field off screen, and only 2 offers a postcard.
     */
    public byte mode;
    private List numberList;
    private SmsService sender;
    /**
     * Set when a send begins and cleared by onSendSuccess or onSendFailure; while set, sendMessage
     * and the form-level commandAction ignore input, Back included.
     */
    private boolean sending;
    private Vector recentNumbers;
    private boolean started;
    /**
     * Ends the mode 0 polling loop in run; set whenever this form hands the display to another
     * screen or the picker.
     */
    private boolean stopped;
    private ChoiceGroup sendTimeChoice;
    /**
     * Send-time index last acted on by run; 0 matches the default first choice.
     */
    private int lastSendIndex;
    private static String storeName;

    static
    {
        // One store name shared by every instance, so all modes read and write the same
        // recent-number list.
        storeName = new StringBuffer().append(SmsProtocol.storePrefix).append("Phone").toString();
    }

    public SmsComposeForm(String title, byte mode)
    {
        super(title);
        this.mode = mode;

        // Mode 1 cannot build yet because buildScreen reads recentNumbers, which the caller
        // assigns before calling buildScreen itself.
        if (mode != 1)  {
            buildScreen();
        }
    }

    private void buildScreen()
    {
        switch (mode) {
            case 0: {
                phoneField = new TextField("Введите номер", null, 15, TextField.PHONENUMBER);
                lastNumbersCommand = new Command("Последние номера", Command.BACK, 0);
                phoneField.addCommand(lastNumbersCommand);
                append(phoneField);
                phoneField.setItemCommandListener(this);

                String[] sendTimeOptions = { "Сейчас", "В указанное время" };
                sendTimeChoice = new ChoiceGroup("Отправить", Choice.EXCLUSIVE, sendTimeOptions, null);
                append(sendTimeChoice);

                sendCommand = new Command("Далее", Command.ITEM, 0);
                backCommand = new Command("Назад", Command.BACK, 0);
                addCommand(sendCommand);
                addCommand(backCommand);

                // Pressing the button fires sendCommand through commandAction(Command, Item), the
                // same path as the form's own command.
                nextItem = new StringItem(null, "Далее", StringItem.BUTTON);
                nextItem.setLayout(StringItem.LAYOUT_CENTER);
                nextItem.setDefaultCommand(sendCommand);
                append(nextItem);
                nextItem.setItemCommandListener(this);

                break;
            }

            // This case returns instead of breaking, so the form-level steps below are skipped:
            // loadRecentNumbers would write to phoneField, which is null here, and the list
            // carries its own listener.
            case 1: {
                // Most recent number first
                String[] options = new String[recentNumbers.size()];
                int size = options.length;
                for (int i = 0; i < size; i++) {
                    // Reverses storage order; stored [a, b, c], oldest first, gives options [c, b,
                    // a].
                    options[i] = (String)recentNumbers.elementAt(size - 1 - i);
                }

                numberList = new List("Выберите номер", Choice.IMPLICIT, options, null);

                sendCommand = new Command("Вставить", Command.OK, 0);
                backCommand = new Command("Назад", Command.BACK, 0);

                numberList.addCommand(sendCommand);
                numberList.addCommand(backCommand);
                numberList.setCommandListener(this);

                return;
            }

            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                sender = new SmsService(this);

                phoneField = new TextField(Localizer.get("To:"), null, 15, TextField.PHONENUMBER);
                lastNumbersCommand = new Command("Последние номера", Command.BACK, 0);
                phoneField.addCommand(lastNumbersCommand);
                append(phoneField);
                phoneField.setItemCommandListener(this);

                // Created in every message mode, even when not appended, because sendMessage
                // always reads isSelected(0).
                translitChoice = new ChoiceGroup(null, Choice.MULTIPLE);
                translitChoice.append(Localizer.get("Translit:"), null);

                if ((mode == 3) || (mode == 6)) {
                    // Modes 3 and 6 never show this field; its text arrives only through
                    // setMessageText.
                    messageField = new TextField("Hidden", null, 1000, TextField.ANY);
                } else {
                    messageField = new TextField(Localizer.get("Text:"), null, 1000, TextField.ANY);
                    append(messageField);

                    append(translitChoice);
                }

                sendCommand = new Command(Localizer.get("Send"), Command.ITEM, 0);
                backCommand = new Command(Localizer.get("Back"), Command.BACK, 0);
                addCommand(sendCommand);
                addCommand(backCommand);

                sendItem = new StringItem("", Localizer.get("Send"), StringItem.BUTTON);
                sendItem.setLayout(StringItem.LAYOUT_CENTER);
                append(sendItem);
                sendItem.setDefaultCommand(sendCommand);
                sendItem.setItemCommandListener(this);

                if (mode == 2) {
                    addPostcardCommand = new Command(Localizer.get("Add postcard"), Command.ITEM, 0);
                    addCommand(addPostcardCommand);

                    postcardItem = new StringItem("", Localizer.get("Add postcard"), StringItem.BUTTON);
                    postcardItem.setLayout(StringItem.LAYOUT_CENTER);
                    append(postcardItem);
                    postcardItem.setDefaultCommand(addPostcardCommand);
                    postcardItem.setItemCommandListener(this);
                }

                break;
            }

            default: {
                return;
            }
        }

        // Runs after phoneField exists, since loading pre-fills it with the newest stored number.
        loadRecentNumbers();
        setCommandListener(this);
    }

    public final void show(MIDlet midlet)
    {
        switch (mode) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                // The form itself is displayed for every mode except the picker, whose list is a
                // separate Displayable.
                Display.getDisplay(midlet).setCurrent(this);

                break;
            }

            case 1: {
                Display.getDisplay(midlet).setCurrent(numberList);

                break;
            }
        }

        // Only number entry polls; the flags are reset so that returning here from the picker,
        // which set stopped, starts a fresh watcher thread.
        if (mode == 0) {
            stopped = false;
            started = false;
            new Thread(this).start();
        }

        // Appends a throwaway item and removes it at once, leaving the item count unchanged.
        append(" ");
        delete(size() - 1);
    }

    public final void setMessageText(String text)
    {
        messageField.setString(text);
    }

    private void setPhoneText(String phone)
    {
        phoneField.setString(phone);
    }

    // The recent numbers are kept as UTF strings in a single record
    private void loadRecentNumbers()
    {
        // Rebuilt from storage on each build, so the in-memory list always matches the stored
        // record after loading.
        recentNumbers = new Vector();
        RecordStore phoneStore = null;
        try {
            phoneStore = RecordStore.openRecordStore(storeName, true);
            if (phoneStore.getNumRecords() > 0) {
                // Only the first record in enumeration order is read; saveRecentNumbers keeps
                // exactly one record in the store.
                RecordEnumeration phoneRecords = phoneStore.enumerateRecords(null, null, true);
                byte[] buffer = phoneRecords.nextRecord();

                ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
                DataInputStream din = new DataInputStream(bin);

                // Exactly five reads are attempted; with three stored numbers the fourth readUTF
                // throws, the catch closes the store, and the three already added stay in the
                // list.
                for (int i = 0; i < 5; i++) {
                    recentNumbers.addElement(din.readUTF());
                }
            }
            phoneStore.closeRecordStore();
        } catch (Exception e) {
            try {
                if (phoneStore != null) {
                    phoneStore.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException esn) {
            } catch (RecordStoreException es) {
            }
        }

        // The last element is the newest, because saveRecentNumbers appends new numbers at the
        // end.
        if (recentNumbers.size() != 0)
            phoneField.setString((String)recentNumbers.elementAt(recentNumbers.size() - 1));
    }

    private void saveRecentNumbers()
    {
        boolean phoneFound = false;
        // Exact string match only, so "+7..." and "8..." count as different numbers; a known
        // number keeps its old position.
        for (int i = 0; i < recentNumbers.size(); i++) {
            if (((String)recentNumbers.elementAt(i)).compareTo(phoneField.getString()) == 0) {
                phoneFound = true;
            }
        }
        if (phoneFound == false) {
            // The oldest entry is dropped to make room, so the list never grows past five.
            if (recentNumbers.size() >= 5) {
                recentNumbers.removeElementAt(0);
            }
            recentNumbers.addElement(phoneField.getString());
        }

        RecordStore phoneStore = null;
        try {
            // Deleting and recreating leaves a single record; the store already exists because
            // buildScreen's load opened it with create set.
            RecordStore.deleteRecordStore(storeName);
            phoneStore = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            for (int i = 0; i < recentNumbers.size(); i++) {
                dout.writeUTF((String)recentNumbers.elementAt(i));
            }

            // The record is the strings back to back, each as a two-byte length followed by
            // modified UTF-8, the layout loadRecentNumbers reads.
            phoneStore.addRecord(bout.toByteArray(), 0, bout.toByteArray().length);
            phoneStore.closeRecordStore();
        } catch (Exception e) {
            try {
                if (phoneStore != null) {
                    phoneStore.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException esn) {
            } catch (RecordStoreException es) {
            }
        }
    }

    private void sendMessage()
    {
        // An empty number or a send already in flight makes this a no-op, which guards against
        // double sends from both command handlers.
        if ((sending) || (phoneField.getString().equals(""))) {
            return;
        }

        sending = true;

        saveRecentNumbers();

        String message = messageField.getString();
        // With the box ticked the text is transliterated here and the flag is also passed on to
        // the sender.
        if (translitChoice.isSelected(0)) {
            message = Localizer.transliterate(message).toString();
        }
        // The outcome arrives later through the SmsListener callbacks below, which clear sending.
        sender.send(phoneField.getString(), message, translitChoice.isSelected(0));
    }

    /**
     * Callers check for an empty number first, since the substring(0, 1) calls below need at least
     * one character.
     */
    private void sendNumber()
    {
        saveRecentNumbers();

        // A leading "+" is dropped and a leading "8" becomes "7", so "+7912..." and "8912..." both
        // yield "7912..."; other input is stored as typed.
        if (phoneField.getString().substring(0, 1).compareTo("+") == 0) {
            AppController.Screen.phoneNumber = phoneField.getString().substring(1, phoneField.getString().length());
        } else if (phoneField.getString().substring(0, 1).compareTo("8") == 0) {
            AppController.Screen.phoneNumber = new StringBuffer().append("7").append(phoneField.getString().substring(1, phoneField.getString().length())).toString();
        } else {
            AppController.Screen.phoneNumber = phoneField.getString();
        }

        // Index 0 is send now, so both schedule strings are cleared; otherwise dateField exists
        // because run created it when index 1 was picked.
        if (sendTimeChoice.getSelectedIndex() == 0) {
            AppController.Screen.scheduleText = "";
            AppController.Screen.scheduleStamp = "";
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateField.getDate());
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar months are zero-based, so one is added before the two-digit padding.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            String myMonth = "";
            String myDay = "";
            String myHour = "";
            String myMinute = "";

            if (month > 9) {
                myMonth = Integer.toString(month);
            } else {
                myMonth = new StringBuffer().append("0").append(Integer.toString(month)).toString();
            }
            if (day > 9) {
                myDay = Integer.toString(day);
            } else {
                myDay = new StringBuffer().append("0").append(Integer.toString(day)).toString();
            }
            // Values under 10 get a leading zero; the separate zero case yields the same "00" that
            // padding would.
            if (hour > 9) {
                myHour = Integer.toString(hour);
            } else if (hour > 0) {
                myHour = new StringBuffer().append("0").append(Integer.toString(hour)).toString();
            } else {
                myHour = "00";
            }
            if (minute > 9) {
                myMinute = Integer.toString(minute);
            } else if (minute > 0) {
                myMinute = new StringBuffer().append("0").append(Integer.toString(minute)).toString();
            } else {
                myMinute = "00";
            }

            // Layout is "+" then four-digit year, month, day, hour and minute; hour 9 and minute 5
            // end the stamp in "0905".
            AppController.Screen.scheduleStamp = new StringBuffer().append("+").append(year).append(myMonth).append(myDay).append(myHour).append(myMinute).toString();
            // Day/month/two-digit year, then the localized Card4 text, then hour:minute;
            // substring(2) drops the first two digits of the year.
            AppController.Screen.scheduleText = new StringBuffer().append(myDay).append("/").append(myMonth).append("/").append(new Integer(year).toString().substring(2)).append(Localizer.get("Card4")).append(myHour).append(":").append(myMinute).toString();
        }

        // The watcher thread is stopped before the display leaves this form.
        stopped = true;
        AppController.Screen.setState((byte)19);
        ScrollPanel.screen.getKeyStates();
        ScrollPanel.screen.getKeyStates();
        ScrollPanel.show(SmsBox.instance);
    }

    public final void commandAction(Command command, Item item)
    {
        if (command == lastNumbersCommand) {
            stopped = true;
            // The picker shares this form's recentNumbers Vector by reference and, on any outcome,
            // shows AppController.Screen.composeForm again.
            SmsComposeForm select = new SmsComposeForm(Localizer.get("Sending"), (byte)1);
            select.recentNumbers = recentNumbers;
            select.buildScreen();
            select.show(SmsBox.instance);
        } else if (command == sendCommand) {
            if (mode == 0) {
                // Checked here because sendNumber reads the first character of the number.
                if (phoneField.getString().equals("")) {
                    return;
                }
                sendNumber();
            } else {
                sendMessage();
            }
        } else if (command == addPostcardCommand) {
            // The postcard picker is given this form, presumably so it can fill the text through
            // setMessageText.
            ScrollPanel.screen.getKeyStates();
            AppController.Screen.openPostcards(this);
        }
    }

    public final void commandAction(Command command, Displayable disp)
    {
        // Every form-level command, Back included, is ignored while a message send is pending.
        if (sending) {
            return;
        }
        if (command == sendCommand) {
            switch (mode) {
                case 0: {
                    if (phoneField.getString().equals("")) {
                        return;
                    }
                    sendNumber();

                    break;
                }

                case 1: {
                    // With no saved numbers the picker just returns to the compose form without
                    // changing its number.
                    if (numberList.size() != 0) {
                        AppController.Screen.composeForm.setPhoneText(numberList.getString(numberList.getSelectedIndex()));
                    }
                    AppController.Screen.composeForm.show(SmsBox.instance);

                    break;
                }

                case 2:
                case 3:
                case 4:
                case 5:
                case 6: {
                    sendMessage();

                    break;
                }
            }
        } else if (command == backCommand) {
            stopped = true;

            switch (mode) {
                case 0: {
                    AppController app = AppController.Screen;
                    // State 18 is kept when already current; every other state falls back to 17.
                    if (app.state == 18) {
                        app.setState((byte)18);
                    } else {
                        app.setState((byte)17);
                    }

                    ScrollPanel.screen.getKeyStates();
                    ScrollPanel.show(SmsBox.instance);
                    break;
                }

                case 1: {
                    AppController.Screen.composeForm.show(SmsBox.instance);

                    break;
                }

                case 2:
                case 3:
                case 4:
                case 5:
                case 6: {
                    // Unregistered users leaving modes 2, 3 or 6 are sent to the "buy" page before
                    // the panel is shown.
                    if (!SmsBox.registered) {
                        switch (mode) {
                            case 2:
                            case 3:
                            case 6:

                                AppController.Screen.navigate("buy");

                                break;
                        }
                    }
                    // Modes 2 and 6 set a return state; modes 3, 4 and 5 leave the current state
                    // as it is.
                    if (mode == 2) {
                        AppController.Screen.setState((byte)2);
                    } else if (mode == 6) {
                        AppController.Screen.setState((byte)26);
                    }

                    ScrollPanel.screen.getKeyStates();
                    ScrollPanel.show(SmsBox.instance);

                    break;
                }

            }
        } else if (command == addPostcardCommand) {
            ScrollPanel.screen.getKeyStates();
            AppController.Screen.openPostcards(this);
        } else if ((mode == 1) && (command == List.SELECT_COMMAND)) {
            AppController.Screen.composeForm.setPhoneText(numberList.getString(numberList.getSelectedIndex()));
            AppController.Screen.composeForm.show(SmsBox.instance);
        }
    }

    /**
     * Shows the waiting state 11, then blocks the calling thread, yielding, until another thread
     * clears AppController.Screen.waiting, and only then starts the active service.
     */
    public final void onSendStart()
    {
        stopped = true;
        AppController.Screen.setState((byte)11);
        AppController.Screen.waiting = true;
        ScrollPanel.screen.getKeyStates();
        ScrollPanel.show(SmsBox.instance);

        while (AppController.Screen.waiting) {
            Thread.yield();
        }

        AppController.activeService.start();
    }

    public final void onSendSuccess()
    {
        // Clearing sending re-enables input on this form for any later send.
        sending = false;
        AppController.Screen.sendFailed = false;

        switch (mode) {
            case 2: {
                int textId = -1;
                // History timestamps and saved messages use seconds since the epoch.
                long currentTime = System.currentTimeMillis() / 1000L;

                // The greeting id comes from the current text item, or in batch mode from batchIds
                // at selectedIndex.
                if (!SmsMenu.batchMode) {
                    textId = SmsMenu.currentTextItem().id;
                } else {
                    textId = SmsMenu.batchIds[SmsMenu.selectedIndex];
                }

                ChunkInfo h = null;

                if (SmsBox.registered) {
                    h = new ChunkInfo();
                    h.itemId = textId;
                    h.timestamp = currentTime;
                    h.kind = 5;
                    // History must not be empty here. A type 4 entry for the same greeting as the
                    // newest entry is replaced by this type 5 entry.
                    if ((((ChunkInfo)SmsMenu.history.elementAt(SmsMenu.history.size() - 1)).itemId == h.itemId) && (((ChunkInfo)SmsMenu.history.elementAt(SmsMenu.history.size() - 1)).kind == 4)) {
                        SmsMenu.history.removeElementAt(SmsMenu.history.size() - 1);
                        SmsMenu.historyChanged = true;
                    }
                    // History is capped at 1000 entries by dropping the oldest before adding the
                    // new one.
                    if (SmsMenu.history.size() == 1000) {
                        SmsMenu.history.removeElementAt(0);
                    }
                    SmsMenu.history.addElement(h);
                }

                // Each sender entry holds the phone number followed by its message ids
                int count = 0;
                int sendersSize = SmsMenu.senders.size();
                int recordId;
                for (int i = 0; i < sendersSize; i++) {
                    // Summed over all senders, this is the number of stored messages.
                    count += ((Vector)SmsMenu.senders.elementAt(i)).size() - 1;
                }
                // At exactly 100 stored messages the first sender's oldest id is removed and its
                // record deleted; a sender holding only that id, size 2, is dropped entirely.
                if (count == 100) {
                    Vector lastSender = (Vector)SmsMenu.senders.elementAt(0);
                    recordId = (Integer)lastSender.elementAt(1);

                    if (lastSender.size() == 2) {
                        SmsMenu.senders.removeElementAt(0);
                    } else {
                        ((Vector)SmsMenu.senders.elementAt(0)).removeElementAt(1);
                    }

                    SmsProtocol.deleteSms(recordId);
                }

                // saveSms returns the new record id, and -1 counts as a failure, so the sender
                // bookkeeping below runs only on success.
                if ((recordId = SmsProtocol.saveSms(textId, messageField.getString(), currentTime)) > -1) {
                    if (SmsMenu.batchMode) {
                        SmsMenu.loadBatch();
                    }

                    boolean senderFound = false;
                    int senderIndex = 0;
                    sendersSize = SmsMenu.senders.size();
                    Vector sender;
                    for (int i = 0; i < sendersSize; i++) {
                        sender = (Vector)SmsMenu.senders.elementAt(i);
                        if (((String)sender.elementAt(0)).compareTo(phoneField.getString()) == 0) {
                            senderFound = true;
                            senderIndex = i;

                            break;
                        }
                    }
                    // The matched sender is moved to the end, so senders stay ordered by last use
                    // and index 0 is the one trimmed at the 100-message cap.
                    if (senderFound == true) {
                        sender = (Vector)SmsMenu.senders.elementAt(senderIndex);
                        SmsMenu.senders.removeElementAt(senderIndex);
                        sender.addElement(new Integer(recordId));
                        SmsMenu.senders.addElement(sender);

                        // While that phone is the selected number, its ids grow by this greeting's
                        // id, so the greeting is marked.
                        if (SmsMenu.selectedNumber.compareTo(phoneField.getString()) == 0) {
                            // The ids array is grown by one and copied, with the new id placed
                            // last.
                            int[] oldIds = SmsMenu.selectedNumberIds;
                            SmsMenu.selectedNumberIds = new int[oldIds.length + 1];
                            for (int i = 0; i < oldIds.length; i++)
                                SmsMenu.selectedNumberIds[i] = oldIds[i];

                            SmsMenu.selectedNumberIds[SmsMenu.selectedNumberIds.length - 1] = textId;
                        }
                    } else {
                        // A new sender starts as [phone, recordId], the layout the count loop
                        // above relies on.
                        sender = new Vector();
                        sender.addElement(phoneField.getString());
                        sender.addElement(new Integer(recordId));
                        SmsMenu.senders.addElement(sender);
                    }

                    // In batch mode, sends to a phone other than the batch phone go to otherCount;
                    // all others advance selectedIndex.
                    if (SmsMenu.batchMode) {
                        if (SmsMenu.batchPhone.compareTo(phoneField.getString()) != 0) {
                            SmsMenu.otherCount++;
                        } else {
                            SmsMenu.selectedIndex++;
                        }
                    }
                }

                // Senders are saved even when saveSms returned -1.
                SmsProtocol.saveSmsInfo(SmsMenu.senders);

                break;
            }

            case 4:
            case 5: {
                ChunkInfo h = null;

                // Modes 4 and 5 only log history: a kind 7 entry that replaces a newest kind 6
                // entry for the same selectedId, so history must not be empty here.
                if (SmsBox.registered) {
                    h = new ChunkInfo();
                    h.itemId = SmsMenu.selectedId;
                    h.timestamp = System.currentTimeMillis() / 1000L;
                    h.kind = 7;

                    if ((((ChunkInfo)SmsMenu.history.elementAt(SmsMenu.history.size() - 1)).itemId == h.itemId) && (((ChunkInfo)SmsMenu.history.elementAt(SmsMenu.history.size() - 1)).kind == 6)) {
                        SmsMenu.history.removeElementAt(SmsMenu.history.size() - 1);
                        SmsMenu.historyChanged = true;
                    }
                    if (SmsMenu.history.size() == 1000) {
                        SmsMenu.history.removeElementAt(0);
                    }
                    SmsMenu.history.addElement(h);
                }
                break;
            }
        }

        // Success and failure both end in state 8 with the shared screen restored as the scene;
        // sendFailed tells the two apart.
        AppController.Screen.setState((byte)8);
        ScrollPanel.screen.scene = AppController.Screen;

        // Clearing the service means that a later onSendStart needs a new service to be assigned
        // before it can start.
        AppController.activeService = null;
    }

    public final void onSendFailure()
    {
        sending = false;
        // Nothing is recorded on failure; only the flag, the state and the scene change.
        AppController.Screen.sendFailed = true;
        AppController.Screen.setState((byte)8);
        ScrollPanel.screen.scene = AppController.Screen;

        AppController.activeService = null;
    }

    // Watches the send-time choice and shows a date field for scheduled sending
    public final void run()
    {
        // Only number entry has a send-time choice to watch; in other modes the thread returns at
        // once.
        if (mode == 0) {
            while (!stopped) {
                // lastSendIndex starts at 0, matching the default "Сейчас", so nothing changes
                // until the user picks scheduled sending. The loop polls, yielding as the other
                // waits do (so that the choice made on another thread is seen), until stopped is
                // set.
                if (lastSendIndex != sendTimeChoice.getSelectedIndex()) {
                    lastSendIndex = sendTimeChoice.getSelectedIndex();
                    if (lastSendIndex == 0) {
                        // Back to now: the items are number, choice, date and button, so size()-2
                        // removes the date field and the button stays last.
                        delete(size() - 2);
                    } else {
                        // On first switching to scheduled, the items are number, choice and
                        // button: the old button is removed, then the date field and a new button
                        // are added after the choice.
                        delete(size() - 1);

                        dateField = new DateField("", DateField.DATE_TIME, TimeZone.getDefault());
                        // The picker starts at the current time, in the default time zone.
                        dateField.setDate(Calendar.getInstance().getTime());
                        append(dateField);

                        StringItem nextItem2 = new StringItem(null, "Далее", StringItem.BUTTON);
                        nextItem2.setLayout(StringItem.LAYOUT_CENTER);
                        nextItem2.addCommand(sendCommand);
                        append(nextItem2);
                        nextItem2.setItemCommandListener(this);
                    }
                }
                Thread.yield();
            }
        }
    }
}
