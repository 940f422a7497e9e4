/*
 * Holds a label, URL, category and selected flag for one link. Two holders count as equal when
 * their label-category strings match.
 */
package com.velronia.xeams.bean;

public class UrlAnchorHolder{
   private String label;
   private String url;
   /**
    * Defaults to empty so the three-argument constructor still gives toString a category part,
    * such as "Home-".
    */
   private String category = "";
   private boolean selected;
   
   public UrlAnchorHolder(String label, String url, boolean selected){
      this.label = label;
      this.url = url;
      this.selected = selected;
   }


   public void setSelected(boolean value) {
      this.selected = value;
   }

   public boolean isSelected() {
      return selected;
   }

   /**
    * Compares only label and category through toString; two holders with different URLs or
    * selection states are still equal.
    */
   public boolean equals(Object obj) {
      if (obj instanceof UrlAnchorHolder){
         return toString().equals(obj.toString());
      }
      return false;
   }

   public String getUrl() {
      return url;
   }
   
   public UrlAnchorHolder(String category, String label, String url, boolean selected){
      this.category = category;
      this.label = label;
      this.url = url;
      this.selected = selected;
   }

   public String getCategory() {
      return this.category;
   }
   

   public String toString() {
      return label + "-" + category;
   }
   
   public String getLabel() {
      return label;
   }


   public void setLabel(String value) {
      this.label = value;
   }


   public void setCategory(String category) {
      this.category = category;
   }


   public void setUrl(String url) {
      this.url = url;
   }
}
