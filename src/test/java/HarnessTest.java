import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class HarnessTest {
    @Test
    public void logoSplashThenSoundQuestion() {
        Game game = Game.start();
        game.framesUntil("gameState", 3, 100);
        assertEquals(3, game.gameState());

        // about 5 s of game clock; the question is handled from the next frame on (gameState 1)
        game.framesUntil("dialogVisible", true, 200).frame();
        game.tap(Game.FIRE);
        assertEquals(false, game.get("dialogVisible"));
    }
}
