import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * The host's part: start the designer server on an installation dir, call two services, print, stop.
 * Run it on a fresh copy of example/dravedor (see README).
 */
public class DesignerExample {

	public static void main(String[] args) {
		DesignerServer.start(new File(args[0]));
		try {
			LayerService layerService = ObjectContainer.getInstance(LayerService.class);
			System.out.println("Layers: " + layerService.getLayers());
			System.out.println("Current layer: " + layerService.getCurrentLayer());

			GOTService gotService = ObjectContainer.getInstance(GOTService.class);
			System.out.println("Entities: " + gotService.getGOTEnttiys());
			System.out.println("Entity 30700001:");
			System.out.println(gotService.getEntity("30700001"));
		} finally {
			DesignerServer.stop();
		}
	}
}
