/*
 * Capacitor host activity that adds StarprntPlugin to its web bridge.
 */
package cradle.cube.pos

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
    	  // Registered before super.onCreate, which builds the bridge from the plugins registered
    	  // so far.
    	  registerPlugin(StarprntPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
