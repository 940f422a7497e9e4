package com.velronia.xeams.bean;

import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.util.OutboundQueue;

import unnamed.StringDecoder;

/*
 * Note: "ACN_" prefix in constants stands for action name
 */

/**
 * Encapsulates one action associated with the filter
 * 
 */
public class UserFilterAction {

   public final static String ACN_NO_ACTION = "-- Select an action --";
   public final static String ACN_FORWARD_TO = "Forward to";
   public final static String ACN_MOVE_TO = "Move to";
   public final static String ACN_DELETE = "Delete";
   
   
   private String actionName;
   private String actionValue;
   private String actionOpp;
   
   public UserFilterAction(){
   }
   
   public void setActionValue(String actionValue) {
      this.actionValue = actionValue;
   }

   public String getActionOpp() {
      return actionOpp;
   }

   public void setActionName(String actionName) {
      this.actionName = actionName;
   }

   public String getActionValue() {
      return actionValue;
   }

   public void setActionOpp(String actionOpp) {
      this.actionOpp = actionOpp;
   }
   
   private void forwardToUsers(String userName, byte[] emailBytes){
      TokenHolder dl = new TokenHolder(actionOpp, ",");
      MailMessage2 mailMessageBytes = new MailMessage2(emailBytes);
      for(int i=0;i<dl.size(); i++){
         String forwardTo = dl.get(i);
         if(forwardTo.trim().length() > 0){
                
            User user = UserRepository.getInstance().getUser(forwardTo);
            if (user == null){
               user = UserRepository.getInstance().resolveUser(forwardTo);
            }
               
            if (user != null){
               // local recipient: store the message in the user's folders
               LoggingFW.log(10000, "USER_FILTER_LOG", StringDecoder.decode("") + forwardTo + StringDecoder.decode("") + userName);
               
               user.getFolders().deliver(userName, emailBytes, 1, true);
            }else{
               LoggingFW.log(10000, "USER_FILTER_LOG", StringDecoder.decode("") +forwardTo + StringDecoder.decode("")+userName);
               OutboundQueue.getInstance().routeMessage(mailMessageBytes, forwardTo, true);
            }
         }
      }
   }
   
   /**
    * Returns the name of the folder the message should go to. For a forward action,
    * the message is forwarded first.
    * 
    * @param userName name of the user in whose mailbox the folder is found
    * @param emailBytes all of email body (with Received line)
    * @return the target folder name, or null for an unknown action
    */
   public String takeAction(String userName, byte emailBytes[], String targetFolderName){
      if (actionName.equals(ACN_MOVE_TO)){
         return actionOpp;
      }else if (actionName.equals(ACN_DELETE)){
         return "";
      }else if (actionName.equals(ACN_FORWARD_TO)){
         forwardToUsers(userName, emailBytes);
         return targetFolderName;
      }
      
      return null;
   }

   public String getActionName() {
      return actionName;
   }
}
