/*
 * Interface for supplying a component, typed as Marker, through getComponent.
 */
package me.dt.libbase.container.provider;

import me.dt.libbase.component.Marker;

/**
 * 提供具体的组件
 */
public interface ComponentProvider {

    public Marker getComponent();

}
