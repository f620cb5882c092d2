import javax.microedition.midlet.MIDlet;

/**
 * 게임의 진입점(Entry Point) 역할을 하는 최상위 애플리케이션 클래스입니다.
 * MIDP(Mobile Information Device Profile)의 생명주기를 관리하며,
 * 리소스 로딩 및 메인 게임 루프를 실행하는 책임이 있습니다.
 */
public final class Main extends MIDlet implements Runnable {

    /** 게임 루프를 별도 스레드에서 실행하기 위한 스레드 객체입니다. */
    private Thread thread;

    /**
     * 생성자입니다.
     * 멤버 변수인 thread를 초기화합니다.
     */
    public Main() {
        // The game thread starts lazily in startApp, so null here marks "not yet running" and lets
        // a resumed MIDlet skip creating a second thread.
        thread = null;
    }

    /**
     * MIDlet이 종료될 때 호출됩니다.
     * 재생 중인 것을 멈추고 종료를 알립니다.
     *
     * @param unconditional MIDlet이 무조건 종료되는지 여부
     */
    public final void destroyApp(boolean unconditional) {
        // Sound is stopped before notifyDestroyed so nothing keeps playing once the application
        // reports it has ended.
        SoundPlayer.stopCurrent();
        notifyDestroyed();
    }

    /**
     * 시스템에 의해 애플리케이션이 일시 중지될 때 호출됩니다.
     */
    public final void pauseApp() {
        // Engine work is paused before notifyPaused, which tells the system the pause has been
        // carried out.
        GameView.pauseWork();
        notifyPaused();
    }

    /**
     * 애플리케이션이 시작되거나 일시 정지 상태에서 복귀할 때 호출됩니다.
     * 초기화 작업을 수행하며, 스레드가 없으면 새로 생성하여 run() 메서드를 실행합니다.
     */
    public final void startApp() {
        // GameView.start runs on every start and resume, but the thread check below ensures run() is
        // entered only once.
        GameView.start(this);

        if (thread == null) {
            try {
                thread = new Thread(this);
                thread.start();

                // On success the method returns at once; only a failure to create or start the
                // thread reaches the error path, which reports and ends the MIDlet.
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                GameView.showError(ex.toString());
                notifyDestroyed();
            }
        }
    }

    /**
     * 이 메서드는 Runnable 인터페이스를 구현하며, 게임의 메인 루프를 실행합니다.
     * 1. 리소스 로딩 (타일셋, 스프라이트)
     * 2. 설정 불러오기 (세이브 데이터, 언어 설정)
     * 3. 메인 메뉴 루프 실행
     * 4. 게임 플레이 및 종료 처리
     */
    public final void run() {
        try {
            GameScreen.bucketSprite = Sprite.fromResource("/bricks.s2", null, 0);
            // startProgress() 값의 3분의 1씩을 각 모듈에 나눠 줍니다.
            int share = GameView.startProgress() / 3;
            GameView.loadSprites(share);
            Archive.verifyVersion(share);
            GameScreen.loadStats();
            GameScreen.loadGame();
            Archive.currentValues[0] = 1;
            int language = Archive.getCurrent(3);
            String languageProperty = GameView.midlet.getAppProperty("default-lang");
            // The default-lang property applies only when no language is stored yet (-1), and a
            // preset from it then overrides the stored value.
            if (languageProperty != null && language == -1) {
                Font.lastIndex = Integer.parseInt(languageProperty);
            }
            if (Font.lastIndex != -1) {
                language = Font.lastIndex;
            }

            GameView.flushArchive(0, 0xffffff);
            SplashScreen splash = new SplashScreen();
            splash.resetFlags();
            splash.load(share);
            GameView.endProgress(true);
            GameView.runScene(splash, 70, 1, 0);

            System.gc();

            GameView.stopSlots(false, 0xffffff, 0);

            int total = GameView.startProgress();
            int languageShare = total / 3;
            Font.loadFonts(languageShare);
            // The menu receives the rest of the progress total, and the language share is taken
            // from it only when a language is loaded here, so the full total is still spent when
            // that load is skipped.
            int menuShare = total - languageShare;

            // The language loads at once if one is known or there is only one to choose from;
            // otherwise the player picks below.
            if (language >= 0 || Font.pageCount == 1) {
                Font.loadFontResource(language, languageShare);
                menuShare -= languageShare;
            }

            MenuScreen.loadMenu(menuShare);
            GameView.endProgress(true);

            int menuResult;

            if (language < 0 && Font.pageCount > 1) {
                GameView.flushArchive(0, MenuScreen.palette[GameScreen.world]);
                menuResult = MenuScreen.pickLanguage(null, 0);
                GameView.stopSlots(false, MenuScreen.palette[GameScreen.world], 0);
                // The chosen language index is written to settings slot 3, the same slot read at
                // start, so the picker is skipped on later launches.
                Archive.setValue(3, menuResult, 0, true, true);
                Font.loadFontResource(menuResult, GameView.startProgress());
                GameView.endProgress(true);
            }

            GameView.gameActive = true;
            GameView.flushArchive(0, MenuScreen.palette[GameScreen.world]);

            // Answering command 18 to the yes/no prompt clears settings value 0, which was set to
            // 1 earlier in this method.
            if (MenuScreen.chooseCommand(17, MenuScreen.yesNoCommands, null, 0) == 18) {
                Archive.currentValues[0] = 0;
            }

            GameView.stopSlots(false, MenuScreen.palette[GameScreen.world], 0);

            Sprite titleSprite = Sprite.fromResource("/title.s2", null, GameView.startProgress());

            LayoutItem titleLogo = new LayoutItem();

            titleLogo.initSprite(0, titleSprite, 1, 0);
            titleLogo.layout(GameView.width);

            GameView.endProgress(true);

            MenuScreen.lockInput();
            titleLogo.setFlag(48, true);
            GameView.setSlot(0, -24);
            // Focus mode 3 is used when the title image is shorter than the screen, and mode 1
            // otherwise.
            GameView.setFocus(titleLogo, titleSprite.frameSize[3] < GameView.height ? 3 : 1);

            GameView.flushArchive(0, 255);
            GameView.runScene(titleLogo, 70, 1, 5000);

            GameView.stopSlots(false, 255, 0);
            System.gc();

            GameView.flushArchive(0, MenuScreen.palette[GameScreen.world]);

            // playAgain이 true이면 메뉴를 거치지 않고 바로 다시 플레이합니다.
            boolean playAgain = false;
            // Result 29 means play. The loop goes on while play is chosen, or while playAgain forces
            // a replay without showing the menu.
            while ((menuResult = playAgain ? 29 : MenuScreen.runMainMenu()) == 29) {
                GameView.stopSlots(true, MenuScreen.palette[GameScreen.world], 0);
                GameScreen.start(GameView.startProgress());
                GameView.endProgress(true);
                GameView.flushArchive(0, GameScreen.WORLD_COLORS[GameScreen.world]);
                GameView.runScene(GameObject.game, 70, 1, 0);
                GameView.setSlot(0, -1);
                GameView.setSlot(1, -1);
                GameView.stopSlots(true, GameScreen.WORLD_COLORS[GameScreen.world], 0);
                // State 3 counts as cleared and state 2 as the other finished outcome; any other
                // state goes back to the menu without the prompt or the high-score step.
                boolean cleared = GameScreen.state == 3;
                if (!cleared && GameScreen.state != 2) {
                    GameView.flushArchive(0, MenuScreen.palette[GameScreen.world]);
                    playAgain = false;
                    continue;
                }

                GameView.flushArchive(0, GameScreen.WORLD_COLORS[GameScreen.world]);
                // The prompt result is stored in playAgain, so answering yes starts the next round
                // straight away.
                if (!(playAgain = MenuScreen.askYesNo(cleared))) {
                    GameView.stopSlots(false, GameScreen.WORLD_COLORS[GameScreen.world], 0);
                    MenuScreen.resetMainMenu();
                    GameView.flushArchive(0, MenuScreen.palette[GameScreen.world]);
                    if (GameScreen.submitScore()) {
                        GameView.stopSlots(false, MenuScreen.palette[GameScreen.world], 0);
                        GameScreen.saveHighScores(0);
                        GameView.flushArchive(0, MenuScreen.palette[GameScreen.world]);
                    }
                }

                System.gc();
                // The game state is reloaded after every round, so a replay starts from stored
                // data and not from the ended round.
                GameScreen.loadGame();
            }

            GameView.stopSlots(false, MenuScreen.palette[GameScreen.world], 0);
            Archive.syncBlobs();
        } catch (Exception ex) {
            ex.printStackTrace();
            GameView.showError(ex.toString());
        }
        // The application ends whether the loop exits normally or an exception was caught.
        notifyDestroyed();
    }
}
