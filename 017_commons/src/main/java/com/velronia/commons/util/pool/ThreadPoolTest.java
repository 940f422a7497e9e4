package com.velronia.commons.util.pool;

import com.velronia.commons.util.TGlob;

import java.util.Collections;
import java.util.List;

public class ThreadPoolTest {
  public static void main (String [] args){
    ThreadPoolTest tp = new ThreadPoolTest();
    tp.menu();
    System.exit (0);
  }

  private void menu (){
    
    while (true){
      // Pressing enter uses "5" and starts five workers.
      String answer = TGlob.prompt ("Enter x to exit, s for status or an integer to create that many threads", "5");
      if (answer.equals("x")){
        break;
      }
      if (answer.equals("s")){
        System.out.println ("Pool size = " + ThreadPool.getInstance().getSize());
        System.out.println ("Use count = " + (ThreadPool.getInstance().getSize() - ThreadPool.getInstance().getAvailableCount()));
        // 60000L is one minute in milliseconds.
        List<PooledItem> list = ThreadPool.getInstance().getExpiredItems (60000L);
        Collections.sort (list);
        for (int i=0; i< list.size(); i++){
          PooledItem element = list.get (i);
          System.out.println ("Started At: " + TGlob.formatDate (element.lastUsed) + " - " + element.toString());
        }
        continue;
      }
      try {
        int iterations = Integer.parseInt(answer);
        for (int i=0; i<iterations; i++){
          startWorking ();
        }
      } catch (NumberFormatException fe){
        System.out.println ("Invalid input. Must be valid integer, x or s");
      }
    }
  }
  
  private void runWorker (){
    try {
      // Random delay in milliseconds, so workers finish at scattered times.
      Thread.sleep(TGlob.getARandomInt (20, 5000));
    } catch (InterruptedException e) {
    }    
    // A value that is a multiple of ten makes test zero here, and the division then throws
    // ArithmeticException inside the worker thread.
    int test = TGlob.getARandomInt (2, 1000);
    test = test%10;
    test = 1/test;
  }
  
  public void startWorking (){
    ThreadPoolCallback callMeBack = new ThreadPoolCallback (){
      public void runInAnotherThread(Object message) {
        runWorker();
      }      
    };
    
    ThreadPool threadPool = ThreadPool.getInstance();
    
    if(threadPool == null) {
      System.out.println("Thread pool is null");
      return;
    }
    
    // getObject returns the generic pool type, so the cast assumes this pool holds CustomThread
    // objects.
    CustomThread cThread = (CustomThread)threadPool.getObject();
    
    // Check to see if the thread has been obtained from the pool.
    // If there are no available threads in the pool, then the object 
    // will be null.
    if(cThread == null) {
      // Display error message
      System.out.println("No more threads available in the Thread Pool");
      return;
    }

    // Set the callback the thread runs when triggered.
    cThread.setParent(callMeBack);

    // This is where you add any message needed by the thread for its
    // processing.
    cThread.setMessage(null);

    // This is where you "start" the thread.  The thread will not
    // begin processing the "run" method until it gets triggered
    cThread.interrupt();    
  }
}
