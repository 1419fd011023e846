/*
 * Checks TimingReport's text: 0 with no runs, then the run count and average, plus the longest run
 * once there are three runs, in seconds.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimingReportTest
{
   @Test
   void formatsRunsAverageAndLongestInSeconds()
   {
      TimingReport report = new TimingReport();
      assertEquals("0", report.toString());
      report.addRun(1500);
      assertEquals("1/1.500s", report.toString());
      report.addRun(1000);
      report.addRun(2000);
      // The runs are taken in milliseconds: (1500 + 1000 + 2000) / 3 = 1500 average, 2000 longest.
      assertEquals("3/1.500s/2.000s", report.toString());
   }
}
