package cbsw.lhcb;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.prefs.Preferences;

/**
 * The SPI configuration of the 16 CLARO chips of an elementary cell, 16 bytes each.
 */
public class JniCLARO {

  byte[][] state = new byte[16][16];

  public void getRegisterArray(int chip, byte[] buf, int length, int offset) {
    System.arraycopy(state[chip], 0, buf, offset, length);
  }

  /**
   * Each line holds one chip's 16 bytes in hex, the first line for chip, the next for chip + 1.
   */
  public void setStateFromFile(String fileName, int chip) {
    try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
      String line;
      for (int c = chip; c < state.length && (line = in.readLine()) != null; c++) {
        try {
          byte[] b = new byte[16];
          for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(line.substring(2 * i, 2 * i + 2), 16);
          }
          state[c] = b;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
          System.err.println("Warning: " + fileName + ": not 16 hex bytes for chip " + c + ": " + line);
        }
      }
    } catch (IOException e) {
      System.err.println("Warning: " + e.getMessage());
    }
  }

  /**
   * Keys ch0-ch7 hold each channel's 12-bit setting in hex. Channels i and i+1 share bytes n to n+2
   * with n = 3i/2: channel i takes byte n and the low nibble of n+1, channel i+1 the high nibble of
   * n+1 and byte n+2.
   */
  public void setStateFromPreferences(Preferences prefs, int chip) {
    byte[] b = new byte[16];
    try {
      for (int i = 0; i < 8; i += 2) {
        int n = 3 * i / 2;
        int v = Integer.parseInt(prefs.get("ch" + i, "0"), 16);
        int w = Integer.parseInt(prefs.get("ch" + (i + 1), "0"), 16);
        b[n] = (byte) v;
        b[n + 1] = (byte) (((v >> 8) & 0xf) | ((w & 0xf) << 4));
        b[n + 2] = (byte) (w >> 4);
      }
    } catch (NumberFormatException e) {
      System.err.println("Warning: " + prefs + ": " + e.getMessage());
      return;
    }
    state[chip] = b;
  }
}
