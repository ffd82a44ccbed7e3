/*
 * Process-wide singleton that hands out one Ad instance per provider type and placement id pair.
 * On the first request for a pair it builds the instance reflectively from config.clazz through
 * its no-argument constructor. Later requests return the stored instance. Both lookups synchronise
 * on the singleton, and the returned ad is not initialised here.
 */
package me.elrania.baseadlibrary.ad.cache;

import com.lifecycle.joybar.lifecyclelistener.util.Preconditions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import me.elrania.baseadlibrary.ad.contract.Ad;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfigKey;

public final class AdCache extends AdCacheBase {

  /**
   * Lookups build a fresh key each time, so a hit depends on AdInstanceConfigKey comparing by
   * value.
   */
  private Map<AdInstanceConfigKey, Ad> ads = new LinkedHashMap<>();

  private AdCache() {}


  public static final class SingletonHolder {
    private static final AdCache instance;
    public static AdCache getInstance() { return instance;  }

    static {
      // Created once when the holder class is initialised.
      instance = new AdCache();
    }
  }


  /**
   * A stored instance is reused; otherwise the class is loaded by name and its declared
   * constructor is made accessible so a private one also works. Reflection failures are printed
   * and leave ad null.
   */
  private synchronized <T extends Ad> T getOrCreate(Class<T> loadClass, AdInstanceConfig config) {
    Ad ad = null;
    if(ads.get(new AdInstanceConfigKey(config.adProviderType, config.adPlacementId)) != null){
      ad = ads.get(new AdInstanceConfigKey(config.adProviderType, config.adPlacementId));
    }else{
      String viewClassName = Preconditions.checkNotNull(loadClass.getName(),"the loader class can not be null,you must declare it");
      Class<?> clazz = null;
      try {
        clazz = Class.forName(viewClassName);
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }

      Constructor<?> constructor = null;
      try {
        constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      }

      try {
        ad = (Ad) constructor.newInstance();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }
    return (T)ad;
  }


  public final synchronized Ad getAd(AdInstanceConfig config) {
    Ad ad = null;
    try {
      ad  = this.getOrCreate(config.clazz,config);
      // On a cache hit this put only replaces the entry with the same instance.
      ads.put(new AdInstanceConfigKey(config.adProviderType, config.adPlacementId), ad);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ad;
  }


}
