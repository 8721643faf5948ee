package com.melvevex.memevoicevk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: launches the app as a phone's launcher does, with the stand-in servers, and acts out
 * the steps of the file named by -Dsteps (see README.md). Run alone:
 * mvn -q test -Dtest=AppStart [-Dsteps=FILE] [-Dlog=true]; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out; // -Dlog=true: the app's log
        Phone phone = new Phone().grantPermissions().launch().run(3000);
        String steps = System.getProperty("steps", "");
        List<String> lines = steps.isEmpty() ? List.of("shot start", "dump") : Files.readAllLines(Paths.get(steps));
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] step = line.split(" ", 2);
            String arg = step.length > 1 ? step[1] : "";
            switch (step[0]) {
                case "tap": phone.tap(arg); break;
                case "tap?": if (phone.find(arg) != null) phone.tap(arg); break; // when it is on screen
                case "longtap": phone.longTap(arg); break;
                case "type": {
                    String[] target = arg.split(" ", 2);
                    phone.type(target[0], target.length > 1 ? target[1] : "");
                    break;
                }
                case "back": phone.back(); break;
                case "relaunch": phone.relaunch(); break;
                case "scroll": phone.scroll(arg); break;
                case "menu": phone.menu(arg); break;
                case "pick": phone.pick(arg.isEmpty() ? null : new java.io.File(arg)); break;
                case "wait": phone.run(Long.parseLong(arg)); break;
                case "shot": System.out.println("saved " + phone.shot(arg)); break;
                case "dump": System.out.println(phone.dump()); break;
                default: throw new IllegalArgumentException("unknown step: " + line);
            }
        }
    }
}
