/*
 * Command-line tool that reads a comma-separated performance log, groups records by a
 * two-character seconds field of their timestamp, and prints per-group and overall averages of the
 * elapsed-time columns. The first argument names the input file; without it a fixed default path
 * is read. Each line becomes a PerformanceData object, and groups live in a LinkedHashMap so they
 * print in the order their keys first appear.
 */
package com.braledex.crossroads.iris.tools;

import com.braledex.crossroads.phoenix.common.StringTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ParsePerformanceData
{
  public static void main(String[] args)
  {
    try
    {
      LinkedHashMap<String, ArrayList<PerformanceData>> hmap = new LinkedHashMap<String, ArrayList<PerformanceData>>();
      BufferedInputStream bis = new BufferedInputStream(new FileInputStream(new File(args.length > 0 ? args[0] : "/users/jdoe/desktop/stresstest/round44.csv")));
      BufferedReader br = new BufferedReader(new InputStreamReader(bis));
      String rec = null;
      
      while ((rec = br.readLine()) != null)
      {
        //'20110603135036,P,2,30,DEMO,100,CL0012,TEST,PUBLIC,40,110,1,40,40,40,0,40
        
        String[] arr = StringTools.tokenize(rec, ",");
        
        // The leading apostrophe is removed so the seconds substring below lands on the right
        // characters.
        if (arr[0].startsWith("'"))
          arr[0] = arr[0].substring(1);
        
        String tstm = arr[0];
        
        // Columns 9 to 15 hold the timings, so every line needs at least 16 fields. A short or
        // non-numeric line throws and ends the whole run in the catch.
        int elapsed_total = Integer.parseInt(arr[9]);
        int elapsed_request_transformation = Integer.parseInt(arr[10]);
        int elapsed_response_transformation = Integer.parseInt(arr[11]);
        int elapsed_transformation = Integer.parseInt(arr[12]);
        int elapsed_web = Integer.parseInt(arr[13]);
        int elapsed_host = Integer.parseInt(arr[14]);
        // Only this last parsed column is trimmed; the others must be bare digits.
        int elapsed_absolute = Integer.parseInt(arr[15].trim());
        
        PerformanceData pd = new PerformanceData();
        pd.tstm = tstm;
        pd.elapsed_total = elapsed_total;
        pd.elapsed_request_transformation = elapsed_request_transformation;
        pd.elapsed_response_transformation = elapsed_response_transformation;
        pd.elapsed_transformation = elapsed_transformation;
        pd.elapsed_web = elapsed_web;
        pd.elapsed_host = elapsed_host;
        pd.elapsed_absolute = elapsed_absolute;
        
        // These are characters 12 and 13 of the timestamp, the last two of a 14-character stamp
        // like the sample above. Records from different minutes that share the same seconds fall
        // into one group.
        String secs = tstm.substring(12, 14);
        ArrayList<PerformanceData> apd = hmap.get(secs);
        
        if (apd == null)
          apd = new ArrayList<PerformanceData>();
       
        apd.add(pd);
        hmap.put(secs, apd);
      }
      
      // Grand totals over every record, summed in the same pass as the per-group totals.
      int g_cnt = 0;
      int g_elapsed_total = 0;
      int g_elapsed_transformation = 0;
      int g_elapsed_web = 0;
      int g_elapsed_host = 0;
      int g_elapsed_absolute = 0;
      
      Iterator<String> ikeys = hmap.keySet().iterator();
      
      while (ikeys.hasNext())
      {
        String k = ikeys.next();
        int w_cnt = 0;
        int w_elapsed_total = 0;
        int w_elapsed_transformation = 0;
        int w_elapsed_web = 0;
        int w_elapsed_host = 0;
        int w_elapsed_absolute = 0;
        
        ArrayList<PerformanceData> apd = hmap.get(k);
        
        for (PerformanceData pd : apd)
        {
          w_cnt += 1;
          w_elapsed_total += pd.elapsed_total;
          w_elapsed_transformation += pd.elapsed_transformation;
          w_elapsed_web += pd.elapsed_web;
          w_elapsed_host += pd.elapsed_host;
          w_elapsed_absolute += pd.elapsed_absolute;
          
          g_cnt += 1;
          g_elapsed_total += pd.elapsed_total;
          g_elapsed_transformation += pd.elapsed_transformation;
          g_elapsed_web += pd.elapsed_web;
          g_elapsed_host += pd.elapsed_host;
          g_elapsed_absolute += pd.elapsed_absolute;
          
        }
        
        System.out.println("Secs: " + k);
        System.out.println("Nbr of transactions: " + w_cnt);
        // Integer division truncates, so a sum of 7 over 2 records prints 3.
        System.out.println("Avg elapsed: " + (w_elapsed_total / w_cnt));
        System.out.println("Avg transformation elapsed: " + (w_elapsed_transformation / w_cnt));
        System.out.println("Avg web elapsed: " + (w_elapsed_web / w_cnt));
        System.out.println("Avg host elapsed: " + (w_elapsed_host / w_cnt));
        System.out.println("Avg DSPC elapsed: " + (w_elapsed_absolute / w_cnt));
        System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++");
      }
      
      System.out.println("Overall");
      System.out.println("Nbr of transactions: " + g_cnt);
      // Total records divided by the number of distinct seconds keys, so 120 records spread over 4
      // keys print 30.
      System.out.println("Avg transactions per second: " + (g_cnt / hmap.size()));
      System.out.println("Avg elapsed: " + (g_elapsed_total / g_cnt));
      System.out.println("Avg transformation elapsed: " + (g_elapsed_transformation / g_cnt));
      System.out.println("Avg web elapsed: " + (g_elapsed_web / g_cnt));
      System.out.println("Avg host elapsed: " + (g_elapsed_host / g_cnt));
      System.out.println("Avg DSPC elapsed: " + (g_elapsed_absolute / g_cnt));
      System.out.println("-----------------------------------------------------");
      
      br.close();
      bis.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
