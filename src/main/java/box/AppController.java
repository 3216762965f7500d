/*
 * Builds and drives every screen of the program on a ScrollPanel. setState fills the panel with
 * rows, text, buttons or fields for one state; handleKey turns key bits into the next state;
 * prepare refreshes live values each frame; the paint methods draw the title, soft-key captions
 * and picture around the scrolled items. Content comes from SmsMenu's tree and lists, AudioPlayer,
 * AppConfig and DozatorConfig. Sending goes through an SmsComposeForm, and returnState records the
 * screen it was opened from. Downloads run on their own threads with input locked, then call
 * setState under the controller's lock, which setState and showError also hold.
 */
package box;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.BitmapFont;
import app.game.GameView;
import app.game.Localizer;
import app.game.SpriteSheet;
import app.layout.ScrollPanel;
import app.layout.Widget;
import app.widget.Button;
import app.widget.Frame;
import app.widget.Label;
import app.widget.MultiTapField;
import app.widget.ScrollingItem;
import app.widget.Selector;
import app.widget.TextBlock;

/**
 * Runs every screen. state is the screen on view (see setState); mode tells ScrollPanel how to
 * scroll it: 25 a list with a focused row, 24 a text above buttons. Keys arrive as GameView bits:
 * 1 fire, 2 left soft, 4 right soft (back), 16/32 up/down, 64/128 left/right.
 */
public final class AppController extends ScrollPanel {
	/**
	 * Set by the constructor to the newest controller.
	 */
	public static AppController Screen;
	public static ProgressBar progressBar;
	/**
	 * Rebuilt each time state 11 is entered.
	 */
	public static ProgressBar activeService;

	public byte state;
	/**
	 * Reset to 25 by each setState and switched to 24 when nothing can take focus, a picture is
	 * shown or a framed text is added.
	 */
	public byte mode;
	// set by setState and cleared after each frame: the next frame repaints everything
	public boolean dirty;
	/**
	 * True from the start of a download in open until its thread ends, cleared under the
	 * controller's lock.
	 */
	public boolean inputLocked;
	/**
	 * When true, melody rows add their length as size / 2000 seconds: a size of 10000 shows "5"
	 * followed by the "sec" text.
	 */
	public boolean tableMode;
	/**
	 * Cleared by prepare on every frame of state 11.
	 */
	public boolean waiting;
	/**
	 * Read when state 8 is built: it picks the NotSent or Sent text and, for a payment form,
	 * decides whether the program is registered.
	 */
	public boolean sendFailed;
	public String phoneNumber;
	/**
	 * An empty schedule text is replaced by the Card3 text on the order screen.
	 */
	public String scheduleText;
	public String scheduleStamp;
	/**
	 * Only indexes 0 to 5, 9 and 10 are filled here.
	 */
	public SpriteSheet[] sprites;
	/**
	 * The form opened last by compose or restored by leavePostcards; state 8 reads its mode.
	 */
	public SmsComposeForm composeForm;

	/**
	 * The title bar takes y 0 to 18 and the soft-key bar y 204 to 220 of a 176-wide screen, so the
	 * default viewport is 184 pixels high.
	 */
	private static final int TOP = 18;
	private static final int BOTTOM = 204;

	private String title;
	private String leftSoft;
	private String rightSoft;
	private Image picture;
	/**
	 * The keys of the root rows in the order shown; "friend" can be left out, so a focus index is
	 * mapped back to its key through this vector, not through mainMenu.
	 */
	private Vector menuKeys;
	/**
	 * The live line of states 4 and 27, rewritten by prepare.
	 */
	private Label info;
	private MultiTapField baseField;
	private Selector[] selectors;
	// the screen a compose form was opened from, the one before an error, the one behind "buy"
	private byte returnState;
	/**
	 * Kept across repeated errors, because showError records it only when the error screen is not
	 * already on view.
	 */
	private byte errorReturn;
	private byte buyReturn;
	// "buy" asked for from a form's Back: the state that Back sets next waits behind the buy screen
	private boolean holdBuy;
	// the postcards section is open from the main menu (its pictures are state 17)
	private boolean cards;
	// the greeting form that asked for a postcard (state 18)
	private SmsComposeForm postcardFor;

	/**
	 * The font is created first because scrollStep below reads its line height; SmsMenu's menu
	 * must be loaded before setState(1) reads it.
	 */
	public AppController(GameView view) {
		super(view);
		Screen = this;
		font = new BitmapFont("/font.bin");
		sprites = new SpriteSheet[11];
		// An IOException stops the loading here, so the images after the failing one stay null.
		try {
			font.image = Image.createImage("/font.png");
			backgroundImage = Image.createImage("/bg.png");
			sprites[0] = new SpriteSheet("/icons.png", (byte) 6, (byte) 1);
			sprites[1] = new SpriteSheet("/button.png", (byte) 2, (byte) 1);
			sprites[2] = new SpriteSheet("/frame_top.png", (byte) 1, (byte) 1);
			sprites[3] = new SpriteSheet("/frame_bottom.png", (byte) 1, (byte) 1);
			sprites[4] = new SpriteSheet("/frame_fill.png", (byte) 1, (byte) 1);
			sprites[5] = new SpriteSheet("/arrows.png", (byte) 2, (byte) 1);
			sprites[9] = new SpriteSheet("/thumb_top.png", (byte) 1, (byte) 1);
			sprites[10] = new SpriteSheet("/thumb_bottom.png", (byte) 1, (byte) 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		progressBar = new ProgressBar(136, 20, 150, true, true, 0);
		progressBar.x = 20;
		progressBar.y = 150;
		// Items sit in a column from x 6, 160 wide; a step scrolls one font line and a page 120
		// pixels.
		selectionAbove = true;
		itemLeft = 6;
		itemWidth = 160;
		scrollStep = font.lineHeight;
		pageStep = 120;
		SmsMenu.loadMenu();
		DozatorConfig.load();
		setState((byte) 1);
		// The stats go out off the constructor's thread; the send time, in seconds, is stored both
		// persistently and in SmsMenu.lastSend.
		new Thread() {
			public void run() {
				SmsMenu.sendStats();
				long now = System.currentTimeMillis() / 1000L;
				SmsProtocol.saveLastSend(now);
				SmsMenu.lastSend = now;
			}
		}.start();
	}

	/** Builds the screen of state s. */
	public synchronized void setState(byte s) {
		// After navigate opened the buy screen while the panel was not shown, the first later
		// request is not shown but kept as the buy screen's Back target, and the buy screen stays.
		if (holdBuy) {
			holdBuy = false;
			buyReturn = s;
			return;
		}
		// While a batch send is on, asking for the greeting screen shows the batch list instead,
		// so leaving a form opened from that list lands back in it.
		if (s == 2 && SmsMenu.batchMode) {
			s = 21;
		}
		state = s;
		dirty = true;
		initState();
		// A viewport from y 18, 184 high; state 23 sets a smaller one after this.
		setViewport(0, TOP, 176, BOTTOM - TOP - 2, 0, 0, 0, 0);
		mode = 25;
		picture = null;
		leftSoft = Localizer.get("Select");
		rightSoft = Localizer.get("Back");
		switch (s) {
		case 1:
		case 18:
			// In the postcard picker, once a card is picked the screen shows the picture instead
			// of a list.
			if (s == 18 && showsPicture()) {
				showPicture();
				leftSoft = Localizer.get("Order");
				break;
			}
			// The "friend" row is hidden until SmsBox.activated is true.
			if (SmsMenu.isAtRoot()) {
				title = AppConfig.appName;
				rightSoft = Localizer.get("Exit");
				menuKeys = new Vector();
				for (int i = 0; i < SmsMenu.mainMenu.getCount(); i++) {
					if (!SmsMenu.mainMenu.getKey(i).equals("friend") || SmsBox.activated) {
						menuKeys.addElement(SmsMenu.mainMenu.getKey(i));
						addRow(SmsMenu.mainMenu.getValue(i), 0);
					}
				}
			} else {
				title = SmsMenu.currentTitle();
				// The rows of a level start at element 2 of its vector; addMenuRow reads the title
				// of a submenu from element 0.
				for (int i = 0; i < SmsMenu.childCount(); i++) {
					addMenuRow(SmsMenu.currentLevel.elementAt(2 + i));
				}
			}
			// Puts focus back on the row last chosen at this level.
			moveFocusTo(SmsMenu.currentIndex());
			break;
		case 2:
			title = Localizer.get("Greeting");
			leftSoft = Localizer.get("Send");
			addText(SmsMenu.currentTextItem().text, true);
			break;
		case 3:
		case 17:
			showPicture();
			leftSoft = Localizer.get(s == 3 ? "Send" : "Order");
			break;
		case 4:
			// Entering the melody screen starts playback at once; the label added below is filled
			// by prepare with the time and volume.
			SmsRecord melody = AudioPlayer.currentResource;
			SmsMenu.selectedId = melody.id;
			AudioPlayer.prepareResource(melody, true);
			AudioPlayer.startPlayback();
			AudioPlayer.play();
			title = melody.name;
			info = new Label(this, "");
			addItem(info, false, 4, true, -1);
			leftSoft = Localizer.get("Send");
			break;
		case 8:
			// A payment that went registers the program
			if (!sendFailed && composeForm.mode == 6) {
				SmsBox.saveLicense();
				SmsBox.registered = true;
			}
			title = Localizer.get("Sending");
			addText(Localizer.get(sendFailed ? "NotSent" : "Sent"), false);
			// An empty left soft also keeps addText from adding the two buttons.
			leftSoft = "";
			break;
		case 11:
			activeService = new ProgressBar(136, 20, 150, false, false, 20);
			activeService.x = 20;
			activeService.y = 150;
			title = Localizer.get("Sending");
			addText(Localizer.get("Wait"), false);
			leftSoft = "";
			rightSoft = "";
			break;
		case 13:
			title = Localizer.get("Error");
			// Error code 1 shows Cancelled; any other code shows Failed.
			addText(Localizer.get(SmsMenu.errorCode == 1 ? "Cancelled" : "Failed"), false);
			leftSoft = "";
			break;
		case 19:
			title = Localizer.get("Order");
			leftSoft = Localizer.get("Order");
			addText(Localizer.get("Card1") + phoneNumber + "\n" + Localizer.get("Card2")
					+ (scheduleText.length() == 0 ? Localizer.get("Card3") : scheduleText) + "\n"
					+ AppConfig.paymentText, true);
			break;
		case 20:
			title = Localizer.get("SentTitle");
			// The senders are listed newest first, from the end of the vector; the row of the
			// selected number gets icon 5.
			for (int i = SmsMenu.senders.size() - 1; i >= 0; i--) {
				String phone = (String) ((Vector) SmsMenu.senders.elementAt(i)).elementAt(0);
				addRow(phone, phone.equals(SmsMenu.selectedNumber) ? 5 : 4);
			}
			leftSoft = Localizer.get("Mark");
			break;
		case 21:
			// Each batch row reads "dd.MM HH:mm text" from the time in seconds: the fifth of March
			// at 9:07 gives "05.03 09:07".
			SmsMenu.loadBatch();
			title = SmsMenu.batchPhone;
			Calendar calendar = Calendar.getInstance();
			for (int i = 0; i < SmsMenu.batchTexts.length; i++) {
				calendar.setTime(new Date(SmsMenu.batchTimes[i] * 1000L));
				addRow(two(calendar.get(Calendar.DAY_OF_MONTH)) + "." + two(calendar.get(Calendar.MONTH) + 1) + " "
						+ two(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + two(calendar.get(Calendar.MINUTE)) + " "
						+ SmsMenu.batchTexts[i], 1);
			}
			// Focus is moved only when the list has rows.
			if (SmsMenu.batchTexts.length > 0) {
				moveFocusTo(SmsMenu.selectedIndex);
			}
			leftSoft = Localizer.get("Send");
			break;
		case 22:
			title = Localizer.get("Shop");
			for (int i = 0; i < SmsMenu.shopEntries.size(); i++) {
				addRow(((ShopEntry) SmsMenu.shopEntries.elementAt(i)).name, 0);
			}
			moveFocusTo(SmsMenu.selectedIndex);
			break;
		case 23:
			title = Localizer.get("Shop");
			picture = SmsMenu.logoImage;
			// The logo takes the top of the area, so the viewport starts 4 pixels below it: a
			// 40-pixel logo gives a start of 62 and a height of 140, which still ends at y 202.
			setViewport(0, TOP + picture.getHeight() + 4, 176, BOTTOM - TOP - 6 - picture.getHeight(), 0, 0, 0, 0);
			leftSoft = "";
			addText(SmsMenu.shopFields[0] + "\n" + SmsMenu.shopFields[1] + "\n" + SmsMenu.shopFields[2] + "\n"
					+ SmsMenu.shopFields[3] + "\n" + SmsMenu.shopFields[4], true);
			break;
		case 26:
			title = Localizer.get("Buy");
			// Three outcomes: already registered, releases to buy from AppConfig, or nothing to
			// buy; only the second has a left soft.
			if (SmsBox.registered) {
				addText(Localizer.get("Registered"), false);
				leftSoft = "";
			} else if (AppConfig.configured) {
				addText(AppConfig.paymentText, false);
				// The text is not focusable, so focusIndex i picks release i in handleKey.
				for (int i = 0; i < AppConfig.getReleaseCount(); i++) {
					addRow(AppConfig.getReleaseName(i), 4);
				}
				leftSoft = Localizer.get("Buy");
			} else {
				addText(Localizer.get("NoBuy"), false);
				leftSoft = "";
			}
			break;
		case 27:
			title = Localizer.get("Dozator");
			// The base is typed as at most 5 characters, starting from the stored value.
			baseField = new MultiTapField(this);
			baseField.inputMode = 1;
			baseField.maxLength = 5;
			baseField.text = String.valueOf(DozatorConfig.base);
			addField("Base", baseField);
			// The number of options of each selector: the first four show "1" to the count, the
			// last four No and Yes; values holds the stored indexes, so a true flag selects index
			// 1, "Yes".
			int[] counts = { 5, 4, 8, 2, 2, 2, 2, 2 };
			int[] values = { DozatorConfig.tier, DozatorConfig.offset, DozatorConfig.level, DozatorConfig.mode,
					DozatorConfig.flagA ? 1 : 0, DozatorConfig.flagB ? 1 : 0, DozatorConfig.flagC ? 1 : 0,
					DozatorConfig.flagD ? 1 : 0 };
			selectors = new Selector[counts.length];
			for (int i = 0; i < counts.length; i++) {
				Vector options = new Vector();
				for (int j = 0; j < counts[i]; j++) {
					options.addElement(i > 3 ? Localizer.get(j == 0 ? "No" : "Yes") : String.valueOf(j + 1));
				}
				selectors[i] = new Selector(this, options, sprites[5]);
				selectors[i].selectedIndex = values[i];
				addField("Dozator" + i, selectors[i]);
			}
			info = new Label(this, "");
			addItem(info, false, 0, true, -1);
			leftSoft = "";
			break;
		}
		// A screen with nothing to focus scrolls as text.
		if (focusableItems.size() == 0) {
			mode = 24;
		}
	}

	/** A list row: an icon column of sprites[0] and a text. */
	private void addRow(String text, int icon) {
		addItem(new ScrollingItem(this, text, sprites[0], 0, icon, itemWidth), true, 2, true, -1);
	}

	/** A row of a tree level: a submenu, a greeting, a picture or a melody. */
	private void addMenuRow(Object item) {
		// A Vector is a submenu (icon 0), a TextItem a greeting (icon 1, or 5 when already sent to
		// the selected number), a MenuItem a picture (icon 2), and any other row is cast to
		// SmsRecord as a melody (icon 3).
		if (item instanceof Vector) {
			addRow((String) ((Vector) item).elementAt(0), 0);
		} else if (item instanceof TextItem) {
			TextItem text = (TextItem) item;
			int icon = 1;
			// greetings already sent to the selected number are marked
			for (int i = 0; SmsMenu.selectedNumberIds != null && i < SmsMenu.selectedNumberIds.length; i++) {
				if (SmsMenu.selectedNumberIds[i] == text.id) {
					icon = 5;
				}
			}
			// A 50-character greeting shows its first 40 characters followed by "...".
			addRow(text.text.length() > 40 ? text.text.substring(0, 40) + "..." : text.text, icon);
		} else if (item instanceof MenuItem) {
			addRow(((MenuItem) item).name, 2);
		} else {
			SmsRecord melody = (SmsRecord) item;
			addRow(tableMode ? melody.name + " " + melody.size / 2000 + Localizer.get("sec") : melody.name, 3);
		}
	}

	/** A text, in a Frame with a ScrollIndicator and the soft-key buttons when framed. */
	private void addText(String text, boolean framed) {
		// An unframed text only adds the block with 4 pixels above; a framed one is laid out 4
		// pixels in from each side, at x 10 and 152 wide, so its height is known before the frame
		// is sized to it.
		TextBlock block = new TextBlock(this, text);
		if (!framed) {
			addItem(block, false, 4, true, -1);
			return;
		}
		block.posX = itemLeft + 4;
		block.width = itemWidth - 8;
		block.font = font;
		block.layout();
		// the frame is painted over the text, which shows through its open middle
		addItem(new Frame(this, sprites[2], sprites[3], sprites[4], block.height), false, -1 - sprites[2].frameHeight, true, -1);
		addItem(block, false, sprites[3].frameHeight + 4, false, -1);
		// The buttons depend on leftSoft, so each state sets its soft keys before calling addText;
		// the left button is focus index 0 and the right one index 1, which handleKey treats as
		// Back.
		if (!leftSoft.equals("")) {
			addButton(leftSoft, itemLeft, -1);
			addButton(rightSoft, itemLeft + itemWidth - sprites[1].frameWidth, 2);
		}
		mode = 24;
		// The indicator runs down x 172 over the whole viewport.
		ScrollIndicator indicator = new ScrollIndicator(this);
		indicator.posX = 172;
		indicator.posY = viewportStart;
		indicator.width = 3;
		indicator.height = viewportLength;
		addOverlayItem(indicator, -1);
	}

	private void addButton(String text, int x, int spacing) {
		Button button = new Button(this, sprites[1], 0, 0, true, text);
		button.posX = x;
		button.font = font;
		addItem(button, true, spacing, false, -1);
	}

	/** A caption on the left and a focusable widget on the right of the same line. */
	private void addField(String caption, Widget widget) {
		// The caption is looked up in the string table; the widget takes x 100 to 170 of the same
		// line.
		addItem(new Label(this, Localizer.get(caption)), false, -1, true, -1);
		widget.posX = 100;
		widget.width = 70;
		widget.font = font;
		addItem(widget, true, 3, false, -1);
	}

	/**
	 * The page's bytes must be in SmsMenu.resourceData; open loads them or downloads them before
	 * asking for this state.
	 */
	private void showPicture() {
		SmsMenu.page = SmsMenu.currentPageItem();
		SmsMenu.loadPage(SmsMenu.page, true);
		picture = Image.createImage(SmsMenu.resourceData, 0, SmsMenu.resourceData.length);
		SmsMenu.selectedId = SmsMenu.page.index;
		title = SmsMenu.page.name;
		mode = 24;
	}

	/** State 18 shows a postcard once one is picked, else the list. */
	private boolean showsPicture() {
		return !SmsMenu.atPageItem && SmsMenu.currentLevel.elementAt(2) instanceof MenuItem;
	}

	/**
	 * Pads to two digits: 7 gives "07", 12 gives "12".
	 */
	private static String two(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/** Back from a greeting, picture or melody to its list, keeping the list's index. */
	private void back() {
		// The index is read before goBack and set again after it, so the list reopens on the row
		// the item was chosen from.
		int index = SmsMenu.currentIndex();
		SmsMenu.goBack();
		SmsMenu.setCurrentIndex(index);
	}

	/** Logs a usage entry, as the compose form does, when registered. */
	private void log(int kind, int id) {
		// The history keeps at most 1000 entries: at 1000 the oldest one is dropped before the new
		// one is added.
		if (SmsBox.registered) {
			ChunkInfo entry = new ChunkInfo();
			entry.kind = (byte) kind;
			entry.itemId = id;
			entry.timestamp = System.currentTimeMillis() / 1000L;
			if (SmsMenu.history.size() == 1000) {
				SmsMenu.history.removeElementAt(0);
			}
			SmsMenu.history.addElement(entry);
		}
	}

	private void compose(byte formMode, String phone, String text) {
		// State 8 returns to the screen saved here; form mode 0 gets the Postcard title and any
		// other mode the Sending title.
		returnState = state;
		composeForm = new SmsComposeForm(Localizer.get(formMode == 0 ? "Postcard" : "Sending"), formMode);
		if (phone != null) {
			composeForm.phoneField.setString(phone);
		}
		if (text != null) {
			composeForm.setMessageText(text);
		}
		composeForm.show(SmsBox.instance);
	}

	/**
	 * Shows target at once when its data is bundled or cached; else downloads it under the
	 * progress bar on its own thread. Right soft cancels; a cancel or a failure shows state 13.
	 */
	private void open(final byte target) {
		// Melodies check AudioPlayer's cache and targets below 20 check SmsMenu's page; the shop
		// states 22 and 23 always go through a download.
		if (target == 4 ? AudioPlayer.prepareResource(AudioPlayer.currentResource, false)
				: target < 20 && SmsMenu.loadPage(SmsMenu.page, false)) {
			setState(target);
			return;
		}
		// The error code is reset so a code left from an earlier failure is not shown for this
		// one.
		inputLocked = true;
		SmsMenu.errorCode = 0;
		progressBar.start();
		new Thread() {
			public void run() {
				boolean done;
				// Both shop screens load through loadShopList; the caller sets SmsMenu.useShop
				// before calling open.
				if (target > 20) {
					done = SmsMenu.loadShopList();
				} else if (target == 4) {
					SmsRecord melody = AudioPlayer.currentResource;
					done = SmsMenu.downloadBytes(melody.url, melody.size, melody.id) != null;
				} else {
					done = SmsMenu.downloadBytes(SmsMenu.page.path, SmsMenu.page.size, SmsMenu.page.index) != null;
				}
				// The result is applied under the same lock as setState, so it does not interleave
				// with a key's screen change.
				synchronized (AppController.this) {
					inputLocked = false;
					if (done) {
						setState(target);
					} else {
						// For content, back undoes the goForward that chose the item, so the list
						// shows again behind the error.
						if (target < 20) {
							back();
						}
						// A cancel may already have shown the error screen, which is then left as
						// it is.
						if (state != 13) {
							showError(SmsMenu.errorCode);
						}
					}
					screen.scene = AppController.this;
				}
			}
		}.start();
	}

	/** Code 1: the user cancelled; else it failed. Back returns to the screen before. */
	public synchronized void showError(int code) {
		// Recording only outside state 13 keeps the error screen from becoming its own Back
		// target.
		if (state != 13) {
			errorReturn = state;
		}
		SmsMenu.errorCode = code;
		setState((byte) 13);
	}

	public void navigate(String key) {
		// holdBuy is set after setState(26); set before, that call would itself be held. When the
		// panel is not shown, the next setState becomes the buy screen's Back target.
		if (key.equals("buy")) {
			buyReturn = state;
			setState((byte) 26);
			holdBuy = !screen.isShown();
		} else if (key.equals("shop")) {
			SmsMenu.useShop = false;
			SmsMenu.selectedIndex = 0;
			// The shop list always goes through a download.
			open((byte) 22);
		} else if (key.equals("sent")) {
			setState((byte) 20);
		} else if (key.equals("dozator")) {
			setState((byte) 27);
		} else if (key.equals("friend")) {
			compose((byte) 3, null, AppConfig.friendSms);
		} else if (key.equals("exit")) {
			SmsBox.instance.exit();
		} else {
			// A tree key loads its list from /data: "cards" loads "/data/cards.lst", titled with
			// the menu row's caption.
			cards = key.equals("cards");
			SmsMenu.loadTree("/data/" + key + ".lst", SmsMenu.mainMenu.getValue(SmsMenu.currentIndex()));
			SmsMenu.goForward();
			setState((byte) 1);
		}
	}

	/** The postcard picker over the greeting form: fire adds the card's link to its text. */
	public void openPostcards(SmsComposeForm form) {
		// pushState keeps the place in the greeting tree; leavePostcards restores it with
		// popState.
		postcardFor = form;
		SmsMenu.pushState();
		SmsMenu.loadTree("/data/cards.lst", Localizer.get("Postcards"));
		SmsMenu.goForward();
		setState((byte) 18);
		ScrollPanel.show(SmsBox.instance);
	}

	/**
	 * The menu is restored before setState(2), which reads the current greeting from it.
	 */
	private void leavePostcards() {
		SmsMenu.popState();
		composeForm = postcardFor;
		postcardFor = null;
		setState((byte) 2);
		composeForm.show(SmsBox.instance);
	}

	public void prepare() {
		// A screen change forces a full repaint of the next frame.
		if (dirty) {
			needsRepaint = true;
		}
		String text = null;
		if (state == 11) {
			waiting = false;
		} else if (state == 4) {
			// The position is advanced only in AudioPlayer state 0, the state the tests show while
			// playing.
			if (AudioPlayer.state == 0) {
				AudioPlayer.updatePosition();
				AudioPlayer.updateEndState();
			}
			text = AudioPlayer.formatPlayTime() + "  " + Localizer.get("Volume") + AudioPlayer.volume;
		} else if (state == 27) {
			// Every frame copies the base and selectors into DozatorConfig and recalculates the
			// cost; an empty base counts as 0.
			DozatorConfig.base = baseField.text.length() == 0 ? 0 : Integer.parseInt(baseField.text);
			DozatorConfig.tier = selectors[0].selectedIndex;
			DozatorConfig.offset = selectors[1].selectedIndex;
			DozatorConfig.level = selectors[2].selectedIndex;
			DozatorConfig.mode = selectors[3].selectedIndex;
			DozatorConfig.flagA = selectors[4].selectedIndex == 1;
			DozatorConfig.flagB = selectors[5].selectedIndex == 1;
			DozatorConfig.flagC = selectors[6].selectedIndex == 1;
			DozatorConfig.flagD = selectors[7].selectedIndex == 1;
			DozatorConfig.recalculate();
			text = Localizer.get("Cost") + DozatorConfig.cost;
		}
		// the time and volume of a melody, or the dozator's cost, as they change
		if (text != null && !text.equals(info.text)) {
			info.text = text;
			needsRepaint = true;
		}
	}

	public boolean handleKey(int keys) {
		// Any key cancels a pending hold, so a held buy only catches a screen change made before
		// the user presses anything.
		holdBuy = false;
		boolean fire = (keys & 1) != 0;
		boolean left = (keys & 2) != 0;
		boolean back = (keys & 4) != 0;
		// On the melody screen left and right change the volume before any other handling; left
		// (0x40) lowers it.
		if (state == 4 && (keys & 0xC0) != 0) {
			if ((keys & 0x40) != 0) {
				AudioPlayer.volumeDown();
			} else {
				AudioPlayer.volumeUp();
			}
			return true;
		}
		// Returns false for keys it does not use, so they can be handled elsewhere.
		if (!fire && !left && !back) {
			return false;
		}
		// in a list, fire and left soft both choose the row; on a text, fire presses the focused button
		if (mode == 24 && fire && focusIndex == 1) {
			back = true;
		}
		// States 4 and 18 keep fire for their own action: pause or play, and taking a postcard.
		if (mode == 24 && fire && state != 4 && state != 18) {
			left = !back;
		}
		switch (state) {
		case 1:
		case 18:
			// A picked postcard: Back returns to the list, left soft orders the card, and fire
			// appends the card's link to the greeting text and closes the picker.
			if (state == 18 && showsPicture()) {
				if (back) {
					back();
					setState((byte) 18);
				} else if (left) {
					compose((byte) 0, null, null);
				} else {
					postcardFor.setMessageText(postcardFor.messageField.getString() + " " + AppConfig.trurl + SmsMenu.page.index);
					leavePostcards();
				}
			} else if (back) {
				// Back at the top level of the picker closes it instead of going up.
				if (state == 18 && SmsMenu.depth == 1) {
					leavePostcards();
				} else if (SmsMenu.isAtRoot()) {
					SmsBox.instance.exit();
				} else {
					SmsMenu.goBack();
					setState(state);
				}
			} else {
				SmsMenu.setCurrentIndex(focusIndex);
				if (SmsMenu.isAtRoot()) {
					navigate((String) menuKeys.elementAt(focusIndex));
					break;
				}
				// The kind from goForward picks the screen: 0 a submenu, rebuilt in the same
				// state, 1 a greeting, 2 a picture, any other a melody.
				byte kind = SmsMenu.goForward();
				if (kind == 0) {
					setState(state);
				} else if (kind == 1) {
					log(4, SmsMenu.currentTextItem().id);
					setState((byte) 2);
				} else if (kind == 2) {
					SmsMenu.page = SmsMenu.currentPageItem();
					log(6, SmsMenu.page.index);
					// A picture opens as state 18 in the picker, 17 in the postcards section and 3
					// elsewhere.
					open(state == 18 ? 18 : cards ? (byte) 17 : 3);
				} else {
					AudioPlayer.currentResource = SmsMenu.currentGroup();
					log(6, AudioPlayer.currentResource.id);
					open((byte) 4);
				}
			}
			break;
		case 2:
			if (back) {
				back();
				setState((byte) 1);
			} else {
				compose((byte) 2, null, SmsMenu.currentTextItem().text);
			}
			break;
		case 3:
		case 17:
			if (back) {
				back();
				setState((byte) 1);
			} else if (state == 3) {
				compose((byte) 4, null, AppConfig.trurl + SmsMenu.page.index);
			} else {
				compose((byte) 0, null, null);
			}
			break;
		case 4:
			if (back) {
				AudioPlayer.stop();
				back();
				setState((byte) 1);
			} else if (left) {
				if (AudioPlayer.state == 0) {
					AudioPlayer.pause();
				}
				compose((byte) 5, null, AppConfig.trurl2 + AudioPlayer.currentResource.id);
			} else if (AudioPlayer.state == 0) {
				AudioPlayer.pause();
			} else {
				AudioPlayer.play();
			}
			break;
		case 8:
			setState(returnState);
			break;
		case 13:
			setState(errorReturn);
			break;
		case 19:
			if (back) {
				setState(postcardFor != null ? (byte) 18 : 17);
			} else {
				// The order message goes to the short number as the code, the card's index, the
				// phone and the schedule stamp.
				compose((byte) 3, AppConfig.shortNumber,
						AppConfig.code + " " + SmsMenu.page.index + " " + phoneNumber + scheduleStamp);
			}
			break;
		case 20:
			if (back) {
				setState((byte) 1);
			} else if (SmsMenu.senders.size() > 0) {
				// The rows are shown newest first, so focus row i is element size - 1 - i: with
				// three senders, row 0 is element 2.
				SmsMenu.batchPhone = (String) ((Vector) SmsMenu.senders.elementAt(SmsMenu.senders.size() - 1 - focusIndex)).elementAt(0);
				SmsMenu.selectedIndex = 0;
				SmsMenu.loadBatch();
				// Left soft marks the number, stores it and redraws the list; fire opens the
				// number's batch.
				if (left) {
					SmsMenu.selectedNumber = SmsMenu.batchPhone;
					SmsMenu.selectedNumberIds = SmsMenu.batchIds;
					SmsProtocol.saveSelectedNumber(SmsMenu.selectedNumber);
					setState((byte) 20);
				} else {
					setState((byte) 21);
				}
			}
			break;
		case 21:
			if (back) {
				SmsMenu.batchMode = false;
				setState((byte) 20);
			} else if (SmsMenu.batchTexts.length > 0) {
				// With batchMode on, the return to state 2 after sending shows this list again.
				SmsMenu.batchMode = true;
				SmsMenu.selectedIndex = focusIndex;
				log(4, SmsMenu.batchIds[focusIndex]);
				compose((byte) 2, SmsMenu.batchPhone, SmsMenu.batchTexts[focusIndex]);
			}
			break;
		case 22:
			if (back) {
				setState((byte) 1);
			} else {
				SmsMenu.selectedIndex = focusIndex;
				SmsMenu.useShop = true;
				open((byte) 23);
			}
			break;
		case 23:
			setState((byte) 22);
			break;
		case 26:
			if (back) {
				// When the buy screen was its own target, Back goes to the main menu.
				setState(buyReturn != 26 ? buyReturn : 1);
			} else if (!SmsBox.registered && AppConfig.configured) {
				compose((byte) 6, AppConfig.shortNumber, AppConfig.getReleaseCode(focusIndex));
			}
			break;
		case 27:
			if (back) {
				// The values are saved when leaving; prepare has already copied them into
				// DozatorConfig.
				DozatorConfig.save();
				setState((byte) 1);
			}
			break;
		}
		return true;
	}

	/**
	 * A focus move repaints the whole screen at once, with no animation.
	 */
	public void animateFocusMove(Widget srcItem, Widget targetItem, int oldPosY) {
		needsRepaint = true;
	}

	public void paintBackdrop(Graphics canvas) {
		// The bars, captions and picture are drawn only on a full repaint.
		if (needsRepaint) {
			canvas.setColor(0x203060);
			canvas.fillRect(0, 0, 176, TOP);
			canvas.fillRect(0, BOTTOM, 176, 220 - BOTTOM);
			font.drawString(canvas, 4, 2, title == null ? "" : title);
			font.drawString(canvas, 4, BOTTOM + 2, leftSoft);
			font.drawString(canvas, 172 - font.stringWidth(rightSoft), BOTTOM + 2, rightSoft);
			if (picture != null) {
				// The shop logo is centred at the top under the title; other pictures are centred
				// at y 111, halfway between the bars.
				canvas.drawImage(picture, 88, state == 23 ? TOP + 2 : (TOP + BOTTOM) / 2,
						state == 23 ? Graphics.HCENTER | Graphics.TOP : Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		// the rows are drawn inside the viewport, below the title (and a release's logo) and above the soft keys
		canvas.setClip(0, viewportStart, 176, BOTTOM - viewportStart);
	}

	public void paintChanges(Graphics canvas) {
	}

	public void paintSelection(Graphics canvas, Widget selectedItem) {
		// The highlight reaches 2 pixels past each side of the focused item.
		canvas.setColor(0x4060a0);
		canvas.fillRect(selectedItem.posX - 2, selectedItem.posY, selectedItem.width + 4, selectedItem.height);
	}
}
