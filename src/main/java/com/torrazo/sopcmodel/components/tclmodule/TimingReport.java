/*
 * Accumulates run durations and formats them in seconds, treating each value as thousandths of a
 * second; three runs totalling 4500 with a longest run of 2000 print as 3/1.500s/2.000s.
 */
package com.torrazo.sopcmodel.components.tclmodule;

class TimingReport
{
   long total;
   long max;
   int runs;

   void addRun(long time)
   {
      total += time;
      max = Math.max(max, time);
      runs++;
   }
   
   public String toString()
   {
      if (runs == 0) return "0";
      if (runs == 1) return String.format("1/%d.%03ds", total / 1000, total % 1000);
      long average = total / runs;
      return String.format("%d/%d.%03ds/%d.%03ds", 
                           runs, 
                           average / 1000, average % 1000,
                           max / 1000, max % 1000);
         
   }
}
