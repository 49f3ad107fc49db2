/*
 * Shows one logo centred on a black screen. update counts ticks and calls changeScreen(4) on the
 * twentieth, and drawLogo stops drawing once timer reaches 20.
 */
import javax.microedition.lcdui.Image;

public class SplashScreen implements GameData {

    MainCanvas game;
    Image[] logoImages;
    byte timer;

    public SplashScreen(MainCanvas c) {
        game = c;
        logoImages = new Image[1];
        for (int i = 0; i < logoImages.length; i++) {
            // With one slot, the loop loads only /UI/logo0.thumb.
            logoImages[i] = game.loadImage("/UI/logo" + i + ".thumb");
        }
    }

    void drawLogo() {
        if (timer < 20) {
            game.graphics.setColor(0x000000);
            game.graphics.fillRect(0, 0, 240, 320);
            game.drawImage(logoImages[0], 120, 160, 3, 0);
        }
    }

    void update() {
        timer++;
        if (timer == 20) {
            game.changeScreen((byte)4);
        }
    }
}
