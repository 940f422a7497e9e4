/*
 * Shows the user group stored in the session. dealWithIt reads the group, reports an error when it
 * is absent, and otherwise passes its id and name to a JSP for every action value but one.
 */
package com.velronia.syncrify.handler;

import com.velronia.syncrify.users.DefaultUserGroupHolder;

import unnamed.StringDecoder;

public class UserGroupMgmt extends SyncrifyHandler {

  private void showGroup(DefaultUserGroupHolder group) {
    request.setAttribute("", group.getGroupId());
    request.setAttribute("", group.getGroupName());
    
    dispatchToJsp(StringDecoder.xorDecode(""));
  }

  @Override
  protected void dealWithIt() {
    
    String action = request.getParameter(StringDecoder.xorDecode(""));

    DefaultUserGroupHolder group = (DefaultUserGroupHolder) request.getSession().getAttribute("");
    if (group == null) {
      displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
      return;
    }

    if (action == null || !action.equals(StringDecoder.xorDecode(""))) {
      showGroup(group);
    }

  }

}
