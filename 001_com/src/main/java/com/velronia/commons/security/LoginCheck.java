/*
 * Carries the outcome of a login check: the user name, role and level, with the enabled flag
 * derived from the role.
 */
package com.velronia.commons.security;

public class LoginCheck {

	private int role, level;
    private boolean enabled;
    public void setEnabled( boolean enabled ) {
		this.enabled = enabled;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setName( String name ) {
		this.name = name;
	}
	public void setLevel( int level ) {
		this.level = level;
	}
	public void setRole( int role ) {
		this.role = role;
	}
	private String name;

    public LoginCheck( String name, int role, int level )
    {
        this.role = role;
        this.level = level;
        this.name = name;
        // Only a positive role enables the result, so the codes -1, -2 and -3 from
        // AdminManager.checkLogin, and role 0, all give a disabled one; the later setters leave
        // enabled as it is.
        setEnabled( role > 0 );
    }

    public int getLevel()
    {
        return( level );
    }

    public int getRole()
    {
        return( role );
    }

    public String getName()
    {
        return( name );
    }
}
