import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.Map;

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
			layerService.switchEditScope("dev", null, null, "admin");
			System.out.println("Editing layer: " + layerService.getCurrentLayer());

			GOTService gotService = ObjectContainer.getInstance(GOTService.class);
			for (Map.Entry<EntityType, Map<String, String>> entry : gotService.getGOTEnttiys().entrySet())
				System.out.println(entry.getKey() + ": " + entry.getValue().keySet());
			System.out.println("Entity 30200001:");
			System.out.println(gotService.getEntity("30200001"));
		} finally {
			DesignerServer.stop();
		}
	}
}
