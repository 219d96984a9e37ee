package unnamed;

import java.util.Vector;

// Holds the maps, effect models and particle models created through the
// factory methods below.
public final class Overlay {
    // ============== Public collections ==============

    // Maps created by newMap.
    public Vector sprites = new Vector();

    // Models created by newMapModel.
    public Vector effects = new Vector();

    // Models created by newModels.
    public Vector particles = new Vector();

    // ============== Construction ==============

    // Creates a map, sets it up and registers it.
    public final TileMap newMap(int gridResource, MapLoader mapModel, ModelData models, GameplayScene scene, int startIdx) {
        TileMap map;
        (map = new TileMap(mapModel, models, scene)).setup(gridResource, startIdx);
        // setup runs before the map is added, so the list only holds maps that are already set up.
        sprites.addElement(map);
        return map;
    }

    // Same pattern as newMap, for a model set.
    public final ModelData newModels(int dataResource, int figuresResource) {
        ModelData model;
        (model = new ModelData()).load(dataResource, figuresResource);
        particles.addElement(model);
        return model;
    }

    // Same again for an effect model, which takes three parameters.
    public final MapLoader newMapModel(int dataResource, int modelResource, int textureResource) {
        MapLoader model;
        (model = new MapLoader()).loadModel(dataResource, modelResource, textureResource);
        effects.addElement(model);
        return model;
    }

    // ============== Housekeeping ==============

    // Empties all three lists and resets TileMap's shared state.
    public final void clearAll() {
        // Nothing in this class removes single entries. The lists grow until clearAll.
        sprites.removeAllElements();
        effects.removeAllElements();
        particles.removeAllElements();
        TileMap.resetShared();
    }

}
