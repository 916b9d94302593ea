// Part of the reader stand-in: reads the printer commands the reader is sent (text, line feeds, ESC @, the power
// commands ESC = 1 and ESC = 2, and the run-length image rows ESC * C: the row's width, then runs of light and dark
// dots that fill it, then a line feed) and gives them as lines: text as it is, each image row as dots ('#' dark,
// ' ' light) cut after its last dark dot.
package com.bbpos.bbdevice001;

import java.util.ArrayList;
import java.util.List;

class PrintDecoder {
    static List<String> lines(byte[] data) {
        List<String> lines = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (int at = 0; at < data.length; ) {
            int b = data[at] & 0xFF;
            if (b == 0x1B && at + 1 < data.length && data[at + 1] == '@') {
                at += 2;
            } else if (b == 0x1B && at + 2 < data.length && data[at + 1] == '=') {
                at += 3;
            } else if (b == 0x1B && at + 4 < data.length && data[at + 1] == '*' && data[at + 2] == 'C') {
                int width = (data[at + 3] & 0xFF) | (data[at + 4] & 0xFF) << 8;
                StringBuilder row = new StringBuilder();
                boolean dark = false;
                // the runs fill the width (a run of 10 is the same byte as the line feed that ends the row)
                int dots = 0;
                for (at += 5; at < data.length && dots < width; at++) {
                    int run = data[at] & 0xFF;
                    dots += run;
                    for (int i = 0; i < run && row.length() < width; i++) row.append(dark ? '#' : ' ');
                    if (run != 255) dark = !dark;
                    else if (at + 1 < data.length && data[at + 1] == 0) at++;
                }
                if (at < data.length && data[at] == 0x0A) at++;
                lines.add(row.toString().replaceAll("\\s+$", ""));
            } else if (b == 0x0A) {
                lines.add(text.toString());
                text.setLength(0);
                at++;
            } else {
                if (b >= 0x20) text.append((char) b);
                at++;
            }
        }
        if (text.length() > 0) lines.add(text.toString());
        return lines;
    }
}
