/*
 * Builds a StorageInfo array of the device's storage volumes, each with a file, a description and
 * a primary flag, choosing one of three lookups by API level. From Android N it walks the public
 * getStorageVolumes list. From Jelly Bean MR1, and from Ice Cream Sandwich, it reaches
 * StorageManager.getVolumeList and the volume getters by reflection, with fallbacks for getters
 * that are missing. An exception escaping a branch's outer try makes the whole call return null,
 * as does an empty result or an API level below Ice Cream Sandwich.
 */
package org.lorratec.impile;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumeLister {
    volatile boolean loaded = false;

    StorageVolumeLister(GlassButtonRing selector) {
    }

    /**
     * Returns null rather than an empty array, so null stands for both a failure and no volumes.
     */
    public static StorageInfo[] listVolumes(Context context, StorageManager storageManager) {
        ArrayList result = new ArrayList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // Looked up by reflection; if it is absent, getMethod throws and the outer catch
                // returns null for the whole list.
                Method getPathFile = StorageVolume.class.getMethod("getPathFile");
                List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
                for (int i = 0; i < storageVolumes.size(); i++) {
                    StorageVolume storageVolume = storageVolumes.get(i);
                    File file = (File) getPathFile.invoke(storageVolume);
                    // Volumes whose path is null are skipped instead of failing the call.
                    if (file != null) {
                        result.add(new StorageInfo(file, storageVolume.getDescription(context), storageVolume.isPrimary()));
                    }
                }
            } catch (Exception e) {
                return null;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // getVolumeList and the StorageVolume getters are resolved by name at run time.
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
                Method getPathFile = null;
                Method getPath = null;
                // getPathFile is preferred, and getPath, which returns a String, is the fallback.
                try {
                    getPathFile = volumeClass.getMethod("getPathFile");
                } catch (Exception e) {
                }
                if (getPathFile == null) {
                    try {
                        getPath = volumeClass.getMethod("getPath");
                    } catch (Exception e) {
                        // With neither path getter no volume can be located, so this throws into
                        // the outer catch and the call returns null.
                        throw new RuntimeException();
                    }
                }
                // Both are optional; missing ones fall back to defaults below
                Method isPrimary = null;
                try {
                    isPrimary = volumeClass.getMethod("isPrimary");
                } catch (Exception e) {
                }
                Method getDescription = null;
                try {
                    getDescription = volumeClass.getMethod("getDescription", Context.class);
                } catch (Exception e) {
                }
                // The result is cast to Object[]; any other return type throws ClassCastException,
                // which the outer catch turns into null.
                Object[] volumeObjects = (Object[]) getVolumeList.invoke(storageManager);
                for (int i = 0; i < volumeObjects.length; i++) {
                    Object volume = volumeObjects[i];
                    File file = null;
                    if (getPathFile != null) {
                        file = (File) getPathFile.invoke(volume);
                    } else {
                        String path = (String) getPath.invoke(volume);
                        if (path != null) {
                            file = new File(path);
                        }
                    }
                    if (file != null) {
                        // Without isPrimary, or if its call throws, the first volume in the list
                        // is taken as primary.
                        boolean primary = i == 0;
                        if (isPrimary != null) {
                            try {
                                primary = (Boolean) isPrimary.invoke(volume);
                            } catch (Exception e) {
                            }
                        }
                        // The description stays null when getDescription is missing or its call
                        // fails.
                        String description = null;
                        if (getDescription != null) {
                            try {
                                description = (String) getDescription.invoke(volume, context);
                            } catch (Exception e) {
                            }
                        }
                        result.add(new StorageInfo(file, description, primary));
                    }
                }
            } catch (Exception e) {
                return null;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
                // getPath is required in this branch; without it getMethod throws and the call
                // returns null.
                Method getPath = volumeClass.getMethod("getPath");
                // The Context-taking getDescription is tried first, and the no-argument form only
                // when it is missing, so at most one of the two is set.
                Method getDescriptionWithContext = null;
                Method getDescription = null;
                try {
                    getDescriptionWithContext = volumeClass.getMethod("getDescription", Context.class);
                } catch (Exception e) {
                    try {
                        getDescription = volumeClass.getMethod("getDescription");
                    } catch (Exception e2) {
                    }
                }
                Object[] volumeObjects = (Object[]) getVolumeList.invoke(storageManager);
                for (int i = 0; i < volumeObjects.length; i++) {
                    String path = (String) getPath.invoke(volumeObjects[i]);
                    if (path != null) {
                        String description = null;
                        if (getDescriptionWithContext != null) {
                            try {
                                description = (String) getDescriptionWithContext.invoke(volumeObjects[i], context);
                            } catch (Exception e) {
                            }
                        } else if (getDescription != null) {
                            try {
                                description = (String) getDescription.invoke(volumeObjects[i]);
                            } catch (Exception e) {
                            }
                        }
                        // In this branch, primary is always the volume at index 0.
                        result.add(new StorageInfo(new File(path), description, i == 0));
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }
        // toArray with a zero-length array allocates a StorageInfo[] of the right size.
        return !result.isEmpty() ? (StorageInfo[]) result.toArray(new StorageInfo[0]) : null;
    }
}
