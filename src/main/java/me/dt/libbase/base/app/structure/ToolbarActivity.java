/*
 * Empty AppCompatActivity subclass that adds no behaviour of its own.
 */
package me.dt.libbase.base.app.structure;

import androidx.appcompat.app.AppCompatActivity;

public class ToolbarActivity extends AppCompatActivity {

}
