/*
 * Wraps a list of table names so that two groups holding the same set of names, in any order and
 * with any repeats, are equal and hash alike, which lets KPIs be grouped in a HashMap keyed by the
 * tables they use. equals checks containment both ways, and hashCode hashes a HashSet built from
 * the same list, so the two agree. main builds six groups and files a KPI name under each, showing
 * that equal groups share one map entry.
 */
package com.valvalia.enterprise.sbh.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * wrapper class for list of tables used by a KPI
 * it overides <code>hashCode</code> and <code>equals</code> methods, so that it can be used as a key for HashMap
 *
 *
 */
public class SBHKPITableGroup
{
    /**
     * Kept by reference, not copied, so changing the caller's list after a group is used as a map
     * key changes its hash and can leave the entry unreachable. It must be non-null before equals,
     * hashCode or toString run.
     */
    private List tables = null;

    /**
     * constructor
     *
     * @param tables
     */
    public SBHKPITableGroup( List tables )
    {
        this.tables = tables;
    }


    /**
     * get the list of tables used by the KPI
     *
     * @return list of table names <String>
     */
    public List getTables()
    {
        return tables;
    }


    /**
     * set the list of tables used by the KPI
     *
     * @param tables
     */
    public void setTables( List tables )
    {
        this.tables = tables;
    }


    public boolean equals( Object o )
    {
        if( o == null )
            return false;
        else if( !( o instanceof SBHKPITableGroup ) )
            return false;


        SBHKPITableGroup that = (SBHKPITableGroup) o;
        if( this == that )
            return true;
        else
        {
            // Each loop catches names that only one side has. For example, [A] against [A, B]
            // passes this loop but fails the next one. By the same checks, [A, A, B] equals [B,
            // A].
            for( int i = 0, size = this.tables.size(); i < size; i++ )
            {
                if( !that.tables.contains( this.tables.get( i ) ) )
                    return false;
            }
            for( int i = 0, size = that.tables.size(); i < size; i++ )
            {
                if( !this.tables.contains( that.tables.get( i ) ) )
                    return false;
            }

            return true;
        }
    }


    public int hashCode()
    {
        // order and duplicates are ignored, matching equals
        return new HashSet( tables ).hashCode();
    }


    public String toString()
    {
        return tables.toString();
    }


    public static void main( String[] args )
    {

        List list = null;

        list = new ArrayList();
        list.add( "A" );
        SBHKPITableGroup group1 = new SBHKPITableGroup( list );

        list = new ArrayList();
        list.add( "A" );
        list.add( "B" );
        SBHKPITableGroup group2 = new SBHKPITableGroup( list );

        list = new ArrayList();
        list.add( "A" );
        list.add( "B" );
        list.add( "C" );
        SBHKPITableGroup group3 = new SBHKPITableGroup( list );

        list = new ArrayList();
        list.add( "A" );
        list.add( "B" );
        list.add( "C" );
        SBHKPITableGroup group4 = new SBHKPITableGroup( list );

        list = new ArrayList();
        list.add( "A" );
        SBHKPITableGroup group5 = new SBHKPITableGroup( list );

        list = new ArrayList();
        list.add( "D" );
        SBHKPITableGroup group6 = new SBHKPITableGroup( list );


        HashMap map = new HashMap();
        List kpiList = null;
        // Groups 1 and 5 both hold [A], and groups 3 and 4 both hold [A, B, C], so the lookups for
        // groups 5 and 4 find lists that already exist. The map ends with four keys, with KPI1
        // beside KPI5 and KPI3 beside KPI4.
        kpiList = (List) map.get( group1 );
        if( kpiList == null )
        {
            kpiList = new ArrayList();
            map.put( group1, kpiList );
        }
        kpiList.add( "KPI1" );

        kpiList = (List) map.get( group2 );
        if( kpiList == null )
        {
            kpiList = new ArrayList();
            map.put( group2, kpiList );
        }
        kpiList.add( "KPI2" );

        kpiList = (List) map.get( group3 );
        if( kpiList == null )
        {
            kpiList = new ArrayList();
            map.put( group3, kpiList );
        }
        kpiList.add( "KPI3" );

        kpiList = (List) map.get( group4 );
        if( kpiList == null )
        {
            kpiList = new ArrayList();
            map.put( group4, kpiList );
        }
        kpiList.add( "KPI4" );

        kpiList = (List) map.get( group5 );
        if( kpiList == null )
        {
            kpiList = new ArrayList();
            map.put( group5, kpiList );
        }
        kpiList.add( "KPI5" );

        kpiList = (List) map.get( group6 );
        if( kpiList == null )
        {
            kpiList = new ArrayList();
            map.put( group6, kpiList );
        }
        kpiList.add( "KPI6" );


        // Each key prints through toString as its own table list.
        System.out.println( map );
    }
}
