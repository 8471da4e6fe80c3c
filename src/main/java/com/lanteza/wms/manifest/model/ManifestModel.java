package com.lanteza.wms.manifest.model;

/**
 * A manifest published by the manifest service.
 */
public interface ManifestModel {
}
