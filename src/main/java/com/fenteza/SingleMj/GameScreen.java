package com.fenteza.SingleMj;

import com.fenteza.widget.ItemPicker;
import com.fenteza.widget.tokenizer.TokenReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
{
	public static final byte STATE_NONE = -1;
	public static final byte STATE_LOADING = 0;
	public static final byte STATE_SPLASH = 2;
	public static final byte STATE_OPTIONS = 3;
	public static final byte STATE_PLAY = 4;
	public static final byte STATE_MAIN_MENU = 5;
	public static final byte STATE_LAST = 16;
	public static final byte STATE_HELP = 6;
	public static final byte STATE_SETTINGS = 7;
	public static final byte STATE_GAME_MENU = 8;
	public static final byte STATE_LOAD = 9;
	public static final byte STATE_SCORE = 10;
	public static final byte STATE_RESULT = 11;
	public static final byte STATE_RANKING = 12;
	public static final byte STATE_FAN_LIST = 13;
	public static final byte STATE_FAN_DETAIL = 14;
	public static final byte STATE_HELP_PAGE = 15;
	public static final long TICK_MS = 10;
	public boolean started;
	public boolean ready;
	private int screenWidth;
	private int screenHeight;
	private int scratch;
	private int counter;
	private Image splashImage;
	public Image logoImage;
	private ItemPicker scene;
	private TokenReader sceneInput;
	private static final String RES_PATH = "/res/";
	private static final String OK_LABEL = "确定";
	private static final String CANCEL_LABEL = "放弃";
	private final byte startState;
	public int state;
	public int score;
	private WrappedText helpPage;
	private WrappedText scrollPage;
	private WrappedText extraPage;
	public int seed;
	public int[] menuItems;
	public int[] subMenuItems;
	Stack stateStack;
	int scrollOffset;
	int scrollStep;
	int scrollLimit;

	public void popState()
	{
		this.state = ((Integer)this.stateStack.pop()).intValue();
	}

	public void pushState() {
		this.stateStack.push(new Integer(this.state));
	}

	public GameScreen()
	{
		this.splashImage = null;
		this.logoImage = null;
		this.scene = null;
		this.sceneInput = null;

		this.startState = ((byte)13);
		this.state = STATE_LOADING;
		this.helpPage = null;
		this.scrollPage = null;
		this.extraPage = null;
		this.seed = 2716939;
		this.menuItems = new int[] { 5, 6, 0, 12, 10, 11, 2, 4 };

		this.subMenuItems = new int[] { 9, 5, 6, 7, 12, 11, 8 };

		this.stateStack = new Stack();
		this.scrollOffset = 0;
		this.scrollStep = 0;
		this.scrollLimit = 0;
	}

	public GameScreen(int width, int height) {
		this.splashImage = null;
		this.logoImage = null;
		this.scene = null;
		this.sceneInput = null;
		this.startState = ((byte)13);
		this.state = STATE_LOADING;
		this.helpPage = null;
		this.scrollPage = null;
		this.extraPage = null;
		this.seed = 2716939;
		this.menuItems = new int[] { 5, 6, 0, 12, 10, 11, 2, 4 };

		this.subMenuItems = new int[] { 9, 5, 6, 7, 12, 11, 8 };

		this.stateStack = new Stack();
		this.scrollOffset = 0;
		this.scrollStep = 0;
		this.scrollLimit = 0;

		this.screenWidth = width;
		this.screenHeight = height;

		this.scratch = 0;
		this.counter = 0;

		this.ready = true;

		this.sceneInput = new TokenReader("");

		try
		{
			this.logoImage = Image.createImage("/res/logo.png");
		} catch (Exception e) {
			System.out.println("init logo failed");
		}
	}

	public void loadSplash() {
		try {
			this.splashImage = Image.createImage("/res/splash.png");
		} catch (Exception e) {
			System.out.println("init logo failed");
		}
	}

	public void loadResources()
	{
		this.state = STATE_LOADING;
		this.started = true;
		try
		{
			loadScene("/res/structure.png", "/res/menu.png");
			loadHelpPage("/res/help.png");

			loadScrollPage("/res/helpUI.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setState(byte newState)
	{
		this.state = newState;
	}

	public void loadScene(String structurePath, String menuPath)
			throws IOException
	{
		this.scene = new ItemPicker();
		this.sceneInput.setSource(readResourceText(menuPath));

		this.scene.readItems(this.sceneInput);
		this.sceneInput.setSource(readResourceText(structurePath));

		this.scene.readFields(this.sceneInput);
		this.scene.setActive(false);
		this.sceneInput.reset();
	}

	public void loadScrollPage(String path) throws IOException {
		InputStream input = getClass().getResourceAsStream(path);
		this.scrollPage = new WrappedText(input);
	}

	public void loadHelpPage(String path) throws IOException {
		InputStream input = getClass().getResourceAsStream(path);
		this.helpPage = new WrappedText(input);
	}

	public void setMenuItems(int itemSet) {
		try {
			if (itemSet == 1)
				this.scene.applyData(this.menuItems);
			else if (itemSet == 2) {
				this.scene.applyData(this.subMenuItems);
			}
			this.scene.setExtraValue(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void renderLoading(Graphics graphics)
	{
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

		int logoHeight = 0;
		if (this.logoImage != null) {
			logoHeight = this.logoImage.getHeight();
			graphics.drawImage(this.logoImage, this.screenWidth / 2 - this.logoImage.getWidth() / 2, this.screenHeight / 2 - this.logoImage.getHeight() / 2, 20);
		}

		graphics.setColor(0, 0, 0);
		graphics.drawString("游戏载入中,请等待", 15, (this.screenHeight + logoHeight) / 2 + 5, 4 | Graphics.TOP);
	}

	public void renderSplash(Graphics graphics)
	{
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.splashImage, this.screenWidth / 2 - this.splashImage.getWidth() / 2, this.screenHeight / 2 - this.splashImage.getHeight() / 2, 20);
	}

	public void setScrollStep(int step)
	{
		this.scrollOffset = 0;
		this.scrollStep = step;
		if (this.state == STATE_HELP) {
			this.scrollLimit = (step * (this.helpPage.lineCount + 1));
		} else if (this.state == STATE_HELP_PAGE) {
			this.scrollLimit = (step * (this.scrollPage.lineCount + 1));
		}

	}

	void scrollDown()
	{
		if (this.scrollOffset + this.scrollLimit - this.scrollStep >= 128)
			this.scrollOffset -= this.scrollStep;
	}

	void scrollUp()
	{
		if (this.scrollOffset < 0)
			this.scrollOffset += this.scrollStep;
	}

	public void renderScrollPage(Graphics graphics)
	{
		int i = graphics.getTranslateX();
		int j = graphics.getTranslateY();
		graphics.translate(0, this.scrollOffset);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(255, 255, 255);
		this.scrollPage.drawText(graphics, 4, 0, this.scrollStep);
		graphics.drawString("返回", 128, this.scrollLimit - this.scrollStep, 24);

		graphics.translate(i - graphics.getTranslateX(), j - graphics.getTranslateY());
	}

	public void renderHelpPage(Graphics graphics) {
		int i = graphics.getTranslateX();
		int j = graphics.getTranslateY();
		graphics.translate(0, this.scrollOffset);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(255, 255, 255);
		this.helpPage.drawText(graphics, 4, 0, this.scrollStep);
		graphics.drawString("返回", 128, this.scrollLimit - this.scrollStep, 24);

		graphics.translate(i - graphics.getTranslateX(), j - graphics.getTranslateY());
	}

	public void renderNothing(Graphics graphics) {
	}

	public void renderScene(Graphics graphics) {
		this.scene.setActive(true);
		this.scene.paint(graphics);
	}

	public boolean isSceneActive() {
		return this.scene.isActive();
	}

	public void resumeScene()
	{
		this.scene.setActive(true);
		this.scene.reset();
	}

	public void pauseScene()
	{
		this.scene.setActive(false);
	}

	public void sendInput(int key)
	{
		this.scene.move(key);
	}

	public boolean handleSceneEvent()
	{
		pauseScene();

		switch (this.scene.getCurrentIndex()) {
		case 1:
			pushState();
			setState(STATE_LOAD);
			break;
		case 3:
			setState(STATE_SETTINGS);
			break;
		case 4:
			setState(STATE_NONE);
			break;
		case 6:
			setState(STATE_PLAY);
			break;
		case 7:
			setState(STATE_SPLASH);
			this.scene.reset();
			break;
		case 8:
			setState(STATE_NONE);
			break;
		case 10:
			setState(STATE_SCORE);
			break;
		case 2:
			pushState();
			setState(STATE_HELP);
			break;
		case 11:
			pushState();
			setState(STATE_FAN_LIST);
			break;
		case 0:
			return true;
		case 12:
			pushState();
			setState(STATE_HELP_PAGE);
			break;
		case 5:
		default:
			resumeScene();
		}
		return false;
	}

	// Decodes a little-endian UTF-16 resource, skipping its two-byte byte order mark.
	private String readResourceText(String path) throws IOException {
		if (!path.startsWith("http")) {
			InputStream input = getClass().getResourceAsStream(path);
			StringBuffer text = new StringBuffer();
			byte[] pair = new byte[2];
			TokenReader.readUnit(input, pair);
			while (TokenReader.readUnit(input, pair)) {
				char c = '\u0000';
				c = (char)(c + pair[1] * 256);
				c = (char)(c + ((char)(pair[0] & 0xFF)));
				text.append(c);
			}
			input.close();
			return text.toString();
		}

		return "";
	}
}
