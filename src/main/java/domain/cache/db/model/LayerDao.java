package domain.cache.db.model;

public interface LayerDao {
  /**
   * Returns an empty list when the project has no layers.
   */
  java.util.List<LayerEntity> getLayersForProject(String projectId);

  void deleteAll();
}
