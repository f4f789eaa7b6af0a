package cloud.dorrobex.walkietalkie;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity so the page finds the WalkieUpdate plugin; the app calls none of its
 * methods.
 */
@CapacitorPlugin(name = "WalkieUpdate")
public class WalkieUpdatePlugin extends Plugin {
}
