package Weather;

/*
 * One row of the navigation list: an icon (drawable id) and its text.
 */
public class Navi {

	public int icon;
	public String desc;

	public Navi(int icon, String desc) {
		this.icon = icon;
		this.desc = desc;
	}
}
