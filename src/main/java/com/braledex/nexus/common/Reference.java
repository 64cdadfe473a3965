/*
 * Hands out reference strings made of a 32-character random UUID with its dashes removed, a dash
 * and a three-digit counter, and switches to a fresh UUID after every 999 numbers.
 */
package com.braledex.nexus.common;

import java.util.UUID;

/**
 * Generates reference numbers made of a UUID and a running counter.
 */

public class Reference {

  private String blanks;
  private String uuid = UUID.randomUUID().toString();
  private int running;

  public Reference() {
    this.uuid = this.uuid.replaceAll("-", "");
    this.running = 0;
    StringBuilder sb = new StringBuilder();
    // blanks holds 36 spaces, the width of a queue UUID field.
    for (int i = 0; i < Constants.LENGTH_QUEUE_UUID; i++) {
      sb.append(" ");
    }
    this.blanks = sb.toString();
  }

  public synchronized String getReferenceNumber() {
    // Counter values run from 001 to 999, and the call after 999 draws a new UUID and starts again
    // at 001. The method is synchronized because the counter and the UUID are shared.
    if (this.running >= 999) {
      this.uuid = UUID.randomUUID().toString();
      this.uuid = this.uuid.replaceAll("-", "");
      this.running = 0;
    }
    String running_ = Integer.toString(++this.running);
    if (running_.length() == 1) {
      running_ = "00" + running_;
    } else if (running_.length() == 2) {
      running_ = "0" + running_;
    }
    return uuid + "-" + running_;
  }

  public String getBlanks() {
    return this.blanks;
  }

  public static void main(String[] args) {
    Reference ref = new Reference();
    Long start = System.currentTimeMillis();
    for (int i = 0; i < 20000; i++) {
      String s = ref.getReferenceNumber();
      System.out.println(s);
    }
    System.out.println("elapsed : " + (System.currentTimeMillis() - start));
  }

}
