/*
 * Holds a name and an on/off flag; the fields are protected so subclasses such as RichEntry use
 * them directly.
 */
package com.velronia.sradef.site;

public class NamedFlag {
		protected String name;
		protected boolean active;
		public void setActive(boolean active) {
			this.active = active;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public boolean isActive() {
			return active;
		}
}
