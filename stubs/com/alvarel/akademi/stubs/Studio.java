/*
 * Starts the stand-ins (the academy server on 127.0.0.1:<port>, the bridge feeds and bridge JSON on 127.0.0.1:443)
 * and changes their state from typed commands, as the studio would while the app runs:
 *   live <title> | end | online | offline | title <title> | alert <title> | <message> | publish <topic> <line>
 */
package com.alvarel.akademi.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Studio {
    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
        AcademyServer academy = new AcademyServer(port);
        BridgeServer bridge = new BridgeServer(443, args[0], "akademi");
        System.out.println("academy " + academy.baseUrl() + ", bridge https://127.0.0.1:443; commands: live <title>, end,"
                + " online, offline, title <title>, alert <title> | <message>, publish <topic> <line>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "live": academy.startLesson(rest); break;
                case "end": academy.endLesson(); break;
                case "online": academy.setInstructorOnline(true); break;
                case "offline": academy.setInstructorOnline(false); break;
                case "title": academy.setTitle(rest); break;
                case "alert":
                    String[] alert = rest.split("\\|", 2);
                    academy.pushAlert(alert[0].trim(), alert.length > 1 ? alert[1].trim() : "");
                    break;
                case "publish":
                    String[] topicLine = rest.split(" ", 2);
                    bridge.publish(topicLine[0], topicLine.length > 1 ? topicLine[1] : "");
                    break;
                default: System.out.println("unknown command: " + line); continue;
            }
            System.out.println("ok: " + line);
        }
        academy.stop();
        bridge.stop();
    }
}
