package com.velronia.syncrify.client;

import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

class SyncrifyClientSwing$87 implements Runnable {
  final SyncrifyClientSwing this$0;

  SyncrifyClientSwing$87(SyncrifyClientSwing this$02) {
    this.this$0 = this$02;
  }
  
  public void run() {
    String serverStr = this.this$0.getServerUrlText(false);
    TokenHolder df = new TokenHolder(serverStr, StringDecoder.xorDecode(""));
    int index = 0;
    while (index < df.size()) {
      String domainName = df.getTokenAt(index);
      if (domainName.trim().length() == 0) {
        index++;
        continue;
      } 
      if (index > 0) {
        LoggingFW.log(20000, this, String.valueOf(AppInfo.getInstance().formatCount()) + 
            StringDecoder.xorDecode("") + df.getTokenAt(index - 1) + 
            StringDecoder.xorDecode("") + domainName);
        this.this$0.preferredHostIndex = index;
      } 
      if (this.this$0.fetchQuota()) {
        this.this$0.preferredHostIndex = index;
        if (index > 0)
          LoggingFW.log(20000, this, String.valueOf(AppInfo.getInstance().formatCount()) + 
              StringDecoder.xorDecode("") + domainName + StringDecoder.xorDecode("")); 
        break;
      } 
      index++;
    } 
    this.this$0.quotaFetched = true;
    this.this$0.displayStatus("");
  }
}
