/**
 * Holds one shared constant, panelY, equal to AnimationLib.percent(130, 60).
 */
public interface Layout 
{

    public static final int panelY = AnimationLib.percent(130, 60);
    
}
